/*
 * Checks the app's entry screens and small helpers: the splash's timed hand-off, how a
 * notification launch marks a reload, the login screen's policy dialog and login button, skipping
 * login when a token is stored, Firebase topic subscription and the count format. Each test builds
 * its activity through Robolectric with the stub rule in place, then inspects the next started
 * intent and the preferences.
 */
package com.reports.romprofile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.reports.romprofile.commons.PreferencesValues;
import com.reports.romprofile.commons.StringValues;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The splash, the login screen, the count format and the push topics. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Rule
    public final TestSupport.Stub service = new TestSupport.Stub();

    @Test
    public void splashGivesWayToLoginAfterTwoSeconds() {
        AcilisActivity splash = Robolectric.buildActivity(AcilisActivity.class).setup().get();
        // The looper clock advances in two steps, 1900 ms then 200 ms, which places the hand-off
        // after 1.9 s and no later than 2.1 s.
        TestSupport.idleFor(1900);
        assertFalse(splash.isFinishing());
        TestSupport.idleFor(200);
        assertTrue(splash.isFinishing());
        assertEquals(GirisActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // The check expects false while passing true as the fallback (the next test does the
        // reverse), so an unset value could not pass it.
        assertFalse(PreferencesValues.getInstance(splash).booleanCek(StringValues.prefNotifyClicked, true));
    }

    @Test
    public void notificationLaunchAsksForReload() {
        // An extra "from" set to "push" is what makes this launch count as a notification tap.
        Intent tap = new Intent().putExtra("from", "push");
        AcilisActivity splash = Robolectric.buildActivity(AcilisActivity.class, tap).setup().get();
        PreferencesValues values = PreferencesValues.getInstance(splash);
        // prefShouldReload is stored as the string "true", not as a boolean.
        assertEquals("true", values.stringCek(StringValues.prefShouldReload));
        assertTrue(values.booleanCek(StringValues.prefNotifyClicked, false));
    }

    @Test
    public void loginScreenOpensWebLoginAndPolicy() {
        ActivityController<GirisActivity> controller = Robolectric.buildActivity(GirisActivity.class).setup();
        GirisActivity login = controller.get();
        // Clicking the check text opens a dialog whose WebView loads the privacy_policy string
        // resource as its URL.
        login.findViewById(R.id.loginCheckText).performClick();
        Dialog policy = ShadowDialog.getLatestDialog();
        WebView web = policy.findViewById(R.id.dialogPolicies);
        assertEquals(login.getString(R.string.privacy_policy), shadowOf(web).getLastLoadedUrl());
        login.findViewById(R.id.loginButton).performClick();
        assertEquals(WebViewActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void storedTokenGoesStraightToMain() {
        // An activity that is built but not set up only supplies a Context, so the token is in
        // place before any GirisActivity runs onCreate.
        GirisActivity blank = Robolectric.buildActivity(GirisActivity.class).get();
        PreferencesValues.getInstance(blank).stringEkle(StringValues.prefAllToken, "sessionid=x");
        // The login screen does not wait for any network answer: setup alone starts MainActivity
        // and finishes it.
        GirisActivity login = Robolectric.buildActivity(GirisActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void pushTopicsCanBeSubscribed() {
        RomApp app = (RomApp) RuntimeEnvironment.getApplication();
        // RomApp must have set up exactly one FirebaseApp by the time the application exists.
        assertEquals(1, FirebaseApp.getApps(app).size());
        // Only a non-null Task is checked; its outcome is never awaited.
        assertNotNull(FirebaseMessaging.getInstance().subscribeToTopic(StringValues.prefBildirimHepsi));
    }

    @Test
    public void countsArePrettyPrinted() {
        // Worked cases: 1234 gives "1k" and 2,700,000 gives "3M" (2.7 rounds up), while values
        // below 1000, such as 999, are printed as they are.
        assertEquals("0", RomApp.countToPretty(0));
        assertEquals("999", RomApp.countToPretty(999));
        assertEquals("1k", RomApp.countToPretty(1234));
        assertEquals("3M", RomApp.countToPretty(2700000));
    }
}
