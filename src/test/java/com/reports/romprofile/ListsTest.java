/*
 * Runs one analysis of romuser at the stub in setUp, then checks each dashboard tile's list screen
 * in the main frame. open taps a tile and returns the view of the fragment shown; names reads the
 * usernames in adapter order; row binds one row; tryTitle reads the title of the newest try
 * dialog. Premium and notification state is set directly in the preferences before a screen opens.
 * The reload test changes friendships at the stub and analyses again. The last test stops the
 * looper as soon as analysing starts, to check that every guarded item only shows a toast.
 */
package com.reports.romprofile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.reports.romprofile.commons.PreferencesValues;
import com.reports.romprofile.commons.StringValues;
import com.reports.romprofile.models.ModelUsers;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The dashboard tiles after an analysis of romuser's account at the stub. */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {

    @Rule
    public final TestSupport.Stub service = new TestSupport.Stub();
    private MainActivity main;
    private PreferencesValues values;

    @Before
    public void setUp() throws Exception {
        // The login has asked for MainActivity: taken here, so only the screens under test remain.
        shadowOf(TestSupport.signIn("romuser", "rompass")).getNextStartedActivity();
        main = TestSupport.startAnalysed();
        values = PreferencesValues.getInstance(main);
    }

    private View open(int tile) {
        main.findViewById(tile).performClick();
        TestSupport.idleFor(10);
        // requireView throws if the fragment in the frame has no view, which fails the test at
        // once.
        return main.getSupportFragmentManager().findFragmentById(R.id.frame_main).requireView();
    }

    private static List<String> names(View screen) {
        ListView list = screen.findViewById(R.id.listview);
        List<String> names = new ArrayList<>();
        // Reads adapter items in order, so the tests check the list's order as well as its
        // content.
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.add(((ModelUsers) list.getAdapter().getItem(i)).getUsername());
        return names;
    }

    private static View row(View screen, int position) {
        ListView list = screen.findViewById(R.id.listview);
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String tryTitle() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tryTitle)).getText().toString();
    }

    @Test
    public void followersAreSplitIntoFansUnfollowersAndMutuals() {
        // The followers are split from the same data: fans follow user 1 but are not followed
        // back, unfollowers are followed but do not follow back, and mutuals do both. That gives
        // 4, 3 and 3.
        assertEquals(Arrays.asList("can.y", "elif", "burak_o", "blocker"), names(open(R.id.fanFollowers)));
        // Back closes each screen before the next tile opens.
        main.onBackPressed();
        assertEquals(Arrays.asList("deniz", "selin", "emre"), names(open(R.id.unFollowers)));
        main.onBackPressed();
        View mutuals = open(R.id.mutualFollowers);
        assertEquals(Arrays.asList("ayse.k", "mehmet_d", "zeynep"), names(mutuals));
        // Followed already: the row offers unfollow.
        assertEquals(View.VISIBLE, row(mutuals, 0).findViewById(R.id.itemBtnUnf).getVisibility());
        // The counters belong to the activity's layout, not the opened screen, so they are read
        // from the decor view.
        assertEquals("3", text(main.getWindow().getDecorView(), R.id.mutualCount));
        assertEquals("4", text(main.getWindow().getDecorView(), R.id.fansCount));
        assertEquals("3", text(main.getWindow().getDecorView(), R.id.unfollowCount));
    }

    @Test
    public void reloadFindsNewAndLostFollowersAndTheBlocker() throws Exception {
        View none = open(R.id.newFollowers);
        // Before any reload there is nothing to compare, so the new-followers screen shows its
        // no-data text.
        assertEquals(View.VISIBLE, none.findViewById(R.id.nodataLayout).getVisibility());
        assertEquals(main.getString(R.string.newfollowers_nodata), text(none, R.id.nodata));
        main.onBackPressed();

        // An unfollower who now follows back becomes the one new follower, and the fan who stops
        // becomes the one lost follower. The reload flag makes startAnalysed analyse again.
        TestSupport.friendship("deniz", "deniz123", "follow", "1");
        TestSupport.friendship("blocker", "blocker123", "unfollow", "1");
        values.stringEkle(StringValues.prefShouldReload, "true");
        main = TestSupport.startAnalysed();
        assertEquals(Arrays.asList("deniz"), names(open(R.id.newFollowers)));
        main.onBackPressed();
        assertEquals(Arrays.asList("blocker"), names(open(R.id.lostFollowers)));
        main.onBackPressed();

        // Premium: the example accounts plus the lost follower whose profile can't be seen.
        values.booleanEkle(StringValues.prefPremium, true);
        View blockers = open(R.id.blockers);
        // The lost follower shows up in this list only after more idling.
        TestSupport.idleUntil(() -> names(blockers).contains("blocker"));
        // The expected count is the number stored under prefEngelSizes plus the one lost follower.
        assertEquals(values.integerCek(StringValues.prefEngelSizes) + 1, names(blockers).size());
        // The account that has just started following is not listed here.
        assertFalse(names(blockers).contains("deniz"));
    }

    @Test
    public void freeListsAreMaskedAndOpenTheTryDialog() {
        View blockers = open(R.id.blockers);
        // Without premium, six masked rows are shown, and tapping one opens the blockers try
        // dialog instead of a profile.
        assertEquals(6, names(blockers).size());
        View masked = row(blockers, 0);
        assertEquals("@********", text(masked, R.id.itemUsername));
        assertEquals(main.getString(R.string.get_open), text(masked, R.id.itemBtnFlw));
        masked.findViewById(R.id.itemLayout).performClick();
        assertEquals(main.getString(R.string.xblockedby), tryTitle());
        main.onBackPressed();

        View visitors = open(R.id.stalkersLPyt);
        // Seven visitors, the same as the stalk count after the analysis.
        assertEquals(7, names(visitors).size());
        // A new view of the same screen lists each visitor once.
        Fragment screen = main.getSupportFragmentManager().findFragmentById(R.id.frame_main);
        // commitNow runs each step at once, so the view is rebuilt from the same fragment before
        // it is read.
        main.getSupportFragmentManager().beginTransaction().detach(screen).commitNow();
        main.getSupportFragmentManager().beginTransaction().attach(screen).commitNow();
        assertEquals(7, names(screen.requireView()).size());
        row(visitors, 0).findViewById(R.id.itemLayout).performClick();
        assertEquals(main.getString(R.string.xvisitors), tryTitle());
    }

    @Test
    public void notificationTapAddsAVisitorShownToPremium() {
        values.booleanEkle(StringValues.prefPremium, true);
        values.booleanEkle(StringValues.prefNotifyClicked, true);
        View visitors = open(R.id.stalkersLPyt);
        // The notification tap puts one visitor in front, making 8 instead of 7, and the flag is
        // cleared afterwards.
        assertEquals(8, names(visitors).size());
        assertEquals("burak_o", names(visitors).get(0));
        assertEquals("Burak Ozturk", text(row(visitors, 0), R.id.itemFullname));
        assertFalse(values.booleanCek(StringValues.prefNotifyClicked, true));
    }

    @Test
    public void profileOpensInTheAppElseOnTheWeb() {
        View mutuals = open(R.id.mutualFollowers);
        row(mutuals, 0).findViewById(R.id.itemProfilePic).performClick();
        Intent app = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, app.getAction());
        // The first tap targets an app package and uses an /_u/ path.
        assertTrue(app.getPackage() != null && app.getData().getPath().endsWith("/_u/ayse.k"));

        // checkActivities(true) makes starting an intent that nothing resolves fail. The app
        // intent is then refused, and the web intent, given a ResolveInfo, is the one started.
        shadowOf(main.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(app.getData().toString().replace("/_u/", "/")));
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(web, new android.content.pm.ResolveInfo());
        row(mutuals, 0).findViewById(R.id.itemProfilePic).performClick();
        Intent fallback = shadowOf(main).getNextStartedActivity();
        assertEquals(null, fallback.getPackage());
        // The fallback intent has no package and uses the plain /username path.
        assertTrue(fallback.getData().getPath().equals("/ayse.k"));
    }

    @Test
    public void tilesAndGuardedDrawerItemsWaitWhileAnalysing() {
        values.stringEkle(StringValues.prefShouldReload, "true");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Step to the start of the analysis only: idling on would run its progress animation, and
        // with it the clock, to the end.
        for (int task = 0; task < 100 && !values.booleanCek(StringValues.prefAnalyzing, false); task++) {
            // At most 100 tasks run, so the loop ends even if analysing never starts; the assert
            // below then fails.
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertTrue(values.booleanCek(StringValues.prefAnalyzing, false));
        int[] items = {R.id.newFollowers, R.id.mutualFollowers, R.id.blockers, R.id.stalkersLPyt, R.id.unFollowers,
                R.id.fanFollowers, R.id.lostFollowers, R.id.drawerSubscription, R.id.drawerRestore, R.id.drawerContact};
        // Each guarded item must show exactly one new xupdating toast, leave the frame hidden and
        // start no activity.
        for (int item : items) {
            int shown = ShadowToast.shownToastCount();
            main.findViewById(item).performClick();
            assertEquals(shown + 1, ShadowToast.shownToastCount());
            assertEquals(main.getString(R.string.xupdating), ShadowToast.getTextOfLatestToast());
            assertEquals(View.GONE, main.findViewById(R.id.frame_main).getVisibility());
            assertEquals(null, shadowOf(main).getNextStartedActivity());
        }
    }
}
