/*
 * Runs the app's web login, profile header and drawer logout under Robolectric against a fresh
 * stub service for each test, and reads the results from preferences, the accounts table in
 * RomApp.mSqlite and the intents the screens start. Sessions come from TestSupport.signIn, which
 * logs in at the stub and lets the web login screen store the cookies. mainWithoutAnalysis then
 * opens MainActivity once prefLastReloadTime holds the current time;
 * profileCallWithoutAnswerKeepsTheAccount skips that stamp and sees the analysis run. Answers
 * arrive on network threads, so each check first idles the main looper until its condition holds.
 */
package com.reports.romprofile;

import static com.reports.romprofile.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.DatabaseUtils;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import com.reports.romprofile.commons.PreferencesValues;
import com.reports.romprofile.commons.StringValues;
import com.reports.romprofile.connectors.RestConnect;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Web login, the profile header and ending the session (the drawer's logout). */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * The rule starts the stub and points RestConnect.baseUrl at it before each test, so every URL
     * used below targets that run's own port.
     */
    @Rule
    public final TestSupport.Stub service = new TestSupport.Stub();

    /**
     * Counts accounts rows for one user id through a bound parameter: 1 after a stored login, 0
     * once logout or a failed profile call has removed the row.
     */
    static long accountRows(String userId) {
        return DatabaseUtils.queryNumEntries(RomApp.mSqlite, "accounts", "user_id=?", new String[]{userId});
    }

    /**
     * The activity passed in serves only as the Context for preferences. The timestamp is written
     * before the build, so MainActivity already sees it during setup.
     */
    static MainActivity mainWithoutAnalysis(Activity any) {
        PreferencesValues.getInstance(any).longEkle(StringValues.prefLastReloadTime, System.currentTimeMillis());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The header counts as filled once usernameView carries the '@' prefix, for example
        // "@romuser".
        TestSupport.idleUntil(() -> text(main, R.id.usernameView).startsWith("@"));
        return main;
    }

    @Test
    public void webLoginStoresTheSessionOnceSignedIn() throws Exception {
        // Cookies of an earlier session are planted before the page loads, so the first page
        // finish below has only them to go on and must leave the screen open.
        CookieManager.getInstance().setCookie(RestConnect.baseUrl, "ds_user_id=1");
        CookieManager.getInstance().setCookie(RestConnect.baseUrl, "sessionid=old");
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        WebView webView = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        // The screen loads the login path of whatever base URL the stub rule has set.
        assertEquals(RestConnect.baseUrl + "/accounts/login/", shadowOf(webView).getLastLoadedUrl());
        TestSupport.pageFinished(page);
        assertFalse("an earlier session's cookies must not sign in", page.isFinishing());

        // signIn builds a second WebViewActivity, sets the stub's fresh cookies (ds_user_id=1 for
        // romuser) and finishes its page. Only then are the token, user id and accounts row
        // stored.
        WebViewActivity web = TestSupport.signIn("romuser", "rompass");
        PreferencesValues values = PreferencesValues.getInstance(web);
        assertEquals("1", values.stringCek(StringValues.prefUserId));
        assertTrue(values.stringCek(StringValues.prefAllToken).contains("sessionid="));
        assertEquals(1, accountRows("1"));
        assertEquals(MainActivity.class.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());
        assertTrue(web.isFinishing());
    }

    @Test
    public void profileHeaderShowsTheAccount() throws Exception {
        // The values 14, 7 and 6 come from the stub's data: media_count as stored, and the
        // follower and following counts as the number of matching follows pairs.
        MainActivity main = mainWithoutAnalysis(TestSupport.signIn("romuser", "rompass"));
        assertEquals("@romuser", text(main, R.id.usernameView));
        assertEquals("Rom User", text(main, R.id.fullnameView));
        assertEquals("14", text(main, R.id.mediaCountView));
        assertEquals("7", text(main, R.id.followersCountView));
        assertEquals("6", text(main, R.id.followingsCountView));
        // The profile answer fills in the username of the accounts row that signIn created.
        assertEquals("romuser", DatabaseUtils.stringForQuery(RomApp.mSqlite, "SELECT username FROM accounts WHERE user_id='1'", null));
    }

    @Test
    public void failedProfileCallLogsOut() throws Exception {
        WebViewActivity web = TestSupport.signIn("romuser", "rompass");
        // A session id the stub never issued makes its info call answer 403 login_required, the
        // failure that must log the user out.
        PreferencesValues.getInstance(web).stringEkle(StringValues.prefAllToken, "ds_user_id=1; sessionid=expired");
        PreferencesValues.getInstance(web).longEkle(StringValues.prefLastReloadTime, System.currentTimeMillis());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MainActivity finishes itself after the failed call; the looper runs until then.
        TestSupport.idleUntil(main::isFinishing);
        assertEquals(GirisActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", PreferencesValues.getInstance(main).stringCek(StringValues.prefUserId));
        assertEquals(0, accountRows("1"));
    }

    @Test
    public void profileCallWithoutAnswerKeepsTheAccount() throws Exception {
        TestSupport.signIn("romuser", "rompass");
        // With the stub stopped, calls get no HTTP answer at all, rather than an error status, and
        // the stored account must survive that.
        service.stub.stop();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The analysis that follows fails too and offers its retry dialog.
        TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        assertFalse(main.isFinishing());
        assertEquals("1", PreferencesValues.getInstance(main).stringCek(StringValues.prefUserId));
        assertEquals(1, accountRows("1"));
    }

    @Test
    public void drawerLogoutEndsTheSession() throws Exception {
        MainActivity main = mainWithoutAnalysis(TestSupport.signIn("romuser", "rompass"));
        // The token is kept so that the ended session can be replayed against the stub afterwards.
        String token = PreferencesValues.getInstance(main).stringCek(StringValues.prefAllToken);
        // The drawer entry only opens a confirmation dialog; its positive button is what logs out.
        main.findViewById(R.id.drawerLogout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idleUntil(main::isFinishing);
        assertEquals(GirisActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", PreferencesValues.getInstance(main).stringCek(StringValues.prefAllToken));
        assertEquals(0, accountRows("1"));

        // Putting the old cookies back in preferences tests the server side, not just the app. The
        // stub's logout removed the session from its sessions map, so the call gets 403.
        PreferencesValues.getInstance(main).stringEkle(StringValues.prefAllToken, token);
        // A one-element array lets the anonymous handler write a result through an effectively
        // final reference; -1 means that no answer has come yet.
        int[] status = {-1};
        RestConnect.getInstance(main).initializeUserInfo("1", new RestConnect.ResponseHandler() {
            @Override
            public void OnSuccess(JSONObject jsonObject) {
                status[0] = 200;
            }

            @Override
            public void OnFailure(int statusCode, Throwable throwable, JSONObject jsonObject) {
                status[0] = statusCode;
            }
        });
        TestSupport.idleUntil(() -> status[0] != -1);
        assertEquals("the old session is over on the server", 403, status[0]);
    }
}
