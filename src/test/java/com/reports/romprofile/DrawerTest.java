/*
 * Exercises MainActivity's navigation drawer and two helpers while the stub service runs. The
 * drawer part covers opening and closing the drawer, restore, rate, contact, and the two policy
 * pages shown in a dialog's WebView. The media test calls RomApp.setDialogWithoutUrl once with an
 * https video and once with a plain link, then checks for the dialog or the error toast. The last
 * test binds one AdatorAra row directly, with no screen around it. Each test starts after a
 * sign-in and a plain MainActivity start, without waiting for an analysis.
 */
package com.reports.romprofile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.reports.romprofile.adaptors.AdatorAra;
import com.reports.romprofile.connectors.RestConnect;
import com.reports.romprofile.models.ModelUsers;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;

/** The drawer (all but logout), the photo / video dialog and the search rows. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    @Rule
    public final TestSupport.Stub service = new TestSupport.Stub();
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        TestSupport.signIn("romuser", "rompass");
        main = TestSupport.startMain();
    }

    private void tap(int id) {
        main.findViewById(id).performClick();
        // Idles after each click so that the dialogs, toasts and activity starts it posts exist
        // before the assertions read them.
        TestSupport.idleFor(10);
    }

    /** Robolectric draws no frames, so the drawer's slide is stepped as frames would step it. */
    private static void settle(DrawerLayout drawer) {
        // Sixty steps of 16 idle units each, with computeScroll after every step moving the slide
        // on. Fewer steps could leave the drawer between open and closed.
        for (int frame = 0; frame < 60; frame++) {
            TestSupport.idleFor(16);
            drawer.computeScroll();
        }
    }

    private static String loadedPage() {
        // Reads the URL last loaded by the WebView in the newest dialog, which is where the policy
        // items open.
        return shadowOf((WebView) ShadowDialog.getLatestDialog().findViewById(R.id.dialogPolicies)).getLastLoadedUrl();
    }

    @Test
    public void drawerItemsDoWhatTheySay() {
        DrawerLayout drawer = main.findViewById(R.id.drawerLayout);
        tap(R.id.leftMenuView);
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        tap(R.id.drawerClose);
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));

        tap(R.id.drawerRestore);
        // Restore finds nothing to restore here and only shows the is_not_restored toast.
        assertEquals(main.getString(R.string.is_not_restored), ShadowToast.getTextOfLatestToast());

        tap(R.id.drawerRate);
        Dialog rate = ShadowDialog.getLatestDialog();
        // The rate button opens the store page for this package through a market URI and closes
        // its own dialog.
        rate.findViewById(R.id.btnRateUs).performClick();
        assertEquals("market://details?id=" + main.getPackageName(), shadowOf(main).getNextStartedActivity().getDataString());
        assertFalse(rate.isShowing());

        tap(R.id.drawerContact);
        // Contact starts a chooser, so the SENDTO mail intent is read from its EXTRA_INTENT.
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals(main.getString(R.string.contact_mail), mail.getData().getSchemeSpecificPart());
        assertEquals(main.getString(R.string.app_name), mail.getStringExtra(Intent.EXTRA_SUBJECT));

        tap(R.id.drawerPrivacyPolicy);
        // The privacy and terms strings are themselves the URLs, and they are loaded unchanged.
        assertEquals(main.getString(R.string.privacy_policy), loadedPage());
        tap(R.id.drawerTermsOfUsage);
        assertEquals(main.getString(R.string.terms_of_usage), loadedPage());
    }

    @Test
    public void mediaDialogPlaysHttpsVideoAndRefusesOtherLinks() {
        // The stub's http base is switched to https, because only an https video is played.
        String video = RestConnect.baseUrl.replace("http:", "https:") + "/media/story/2_1.mp4";
        RomApp.setDialogWithoutUrl(main, video, true);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // For a video, the video view shows at once and the progress view is hidden.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.dialogImageVideo).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.dialogImageProgress).getVisibility());
        assertEquals(video, shadowOf((android.widget.VideoView) dialog.findViewById(R.id.dialogImageVideo)).getVideoURIString());

        // Counts are taken first, so the refused link must add exactly one toast and no dialog.
        int shown = ShadowToast.shownToastCount();
        int dialogs = ShadowDialog.getShownDialogs().size();
        RomApp.setDialogWithoutUrl(main, RestConnect.baseUrl + "/media/pic/2.png", false);
        assertEquals(shown + 1, ShadowToast.shownToastCount());
        assertEquals(main.getString(R.string.user_requests_error), ShadowToast.getTextOfLatestToast());
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void searchRowsOfferCheckItNow() {
        ModelUsers user = new ModelUsers();
        user.setUsername("ayse.k");
        user.setFullname("Ayse Kaya");
        user.setProfilePic(RestConnect.baseUrl + "/media/pic/2.png");
        // A null convertView makes getView inflate a fresh row; the ListView only serves as its
        // parent.
        View row = new AdatorAra(new ArrayList<>(Collections.singletonList(user)), main).getView(0, null, new ListView(main));
        TextView check = row.findViewById(R.id.itemBtnFlw);
        // A search row shows check-it-now in the follow slot and hides unfollow.
        assertEquals(View.VISIBLE, check.getVisibility());
        assertEquals(main.getString(R.string.checkit_now), check.getText().toString());
        assertEquals(View.GONE, row.findViewById(R.id.itemBtnUnf).getVisibility());
        assertEquals("ayse.k", ((TextView) row.findViewById(R.id.itemUsername)).getText().toString());
        assertEquals("Ayse Kaya", ((TextView) row.findViewById(R.id.itemFullname)).getText().toString());
    }
}
