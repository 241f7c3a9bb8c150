/*
 * Drives MainActivity through a follower analysis against the stub service that the Stub rule
 * holds, then checks the SQLite tables and the dashboard counters. analysed() starts the activity,
 * waits for the progress view to appear, and then waits for the analyzing preference to clear, so
 * results are read only after a full run. The first test analyses twice: between the runs it
 * changes friendships at the stub and sets the reload preference, so the second run finds new and
 * lost followers. The error tests sign in as accounts whose analysis fails and follow the dialog's
 * positive button to whatever activity it opens.
 */
package com.reports.romprofile;

import static com.reports.romprofile.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.reports.romprofile.commons.PreferencesValues;
import com.reports.romprofile.commons.StringValues;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The follower analysis and its errors (with an empty stories tray). */
@RunWith(RobolectricTestRunner.class)
public class AnalysisTest {

    @Rule
    public final TestSupport.Stub service = new TestSupport.Stub();

    /**
     * Counts one table's rows for owner 1, the signed-in account in every test here. The where
     * text is appended to that filter, so it must be empty or start with " AND ".
     */
    private static long rows(String table, String where) {
        return DatabaseUtils.queryNumEntries(RomApp.mSqlite, table, "owner_id='1'" + where);
    }

    private MainActivity analysed() {
        MainActivity main = TestSupport.startMain();
        View progress = main.findViewById(R.id.textProgressView);
        // While the test holds the stub's lock its answers wait, so the running analysis is seen.
        synchronized (service.stub) {
            // The wait runs inside the lock. Without it, a quick analysis could finish and hide
            // the progress view before the wait ever saw it visible.
            TestSupport.idleUntil(() -> progress.getVisibility() == View.VISIBLE);
        }
        PreferencesValues values = PreferencesValues.getInstance(main);
        // The lock is released by now, so the stub answers and the analysis runs to its end. The
        // default true makes a missing flag count as still analysing.
        TestSupport.idleUntil(() -> !values.booleanCek(StringValues.prefAnalyzing, true));
        assertEquals(View.GONE, progress.getVisibility());
        return main;
    }

    @Test
    public void analysisStoresAllPagesAndWorksOutChanges() throws Exception {
        TestSupport.signIn("romuser", "rompass");
        MainActivity main = analysed();
        // Seven followers and six followings stored means every page the stub serves was fetched,
        // not only the first.
        assertEquals(7, rows("followers", ""));
        assertEquals(6, rows("followings", ""));
        // The counts fit the tables: 4 fans plus 3 mutuals make the 7 followers, and 3 unfollowers
        // plus 3 mutuals make the 6 followings.
        assertEquals("4", text(main, R.id.fansCount));
        assertEquals("3", text(main, R.id.unfollowCount));
        assertEquals("3", text(main, R.id.mutualCount));
        // A first analysis has nothing earlier to compare with, so new and lost stay at 0.
        assertEquals("0", text(main, R.id.newCount));
        assertEquals("0", text(main, R.id.lostCount));
        assertEquals("7", text(main, R.id.stalkCount));
        // The union subquery shows that each of the 7 visitors is already a follower or a
        // following.
        assertEquals(7, rows("visitors", " AND userid IN (SELECT userid FROM followers UNION SELECT userid FROM followings)"));

        // One fan stops following user 1 and one unfollower starts. The reload preference then
        // makes the next start run a fresh analysis.
        TestSupport.friendship("blocker", "blocker123", "unfollow", "1");
        TestSupport.friendship("selin", "selin123", "follow", "1");
        PreferencesValues.getInstance(main).stringEkle(StringValues.prefShouldReload, "true");
        MainActivity again = analysed();
        assertEquals("1", text(again, R.id.newCount));
        assertEquals("1", text(again, R.id.lostCount));
        // Mutuals rise from 3 to 4 because the new follower was already followed by user 1.
        assertEquals("4", text(again, R.id.mutualCount));
        // Each change is also kept as one lost_earned row, typed newFollowers or lostFollower.
        assertEquals(1, rows("lost_earned", " AND type='newFollowers' AND username='selin'"));
        assertEquals(1, rows("lost_earned", " AND type='lostFollower' AND username='blocker'"));
    }

    /** Signs in, lets the analysis fail, checks the dialog's texts, taps its button: what opens next. */
    private static String afterErrorDialog(String username, String password, String message, int button) throws Exception {
        TestSupport.signIn(username, password);
        // This is kept so the wait can tell the error dialog apart from a dialog left by an
        // earlier call in the same test.
        Dialog before = ShadowDialog.getLatestDialog();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A new dialog alone does not end the wait; the story layout must also have been hidden.
        TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != before
                && main.findViewById(R.id.secretSotryLayout).getVisibility() == View.GONE);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(main.getString(button), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // Drains the activities that were already started, such as the one the login asked for, so
        // the intent read after the tap can only come from the button.
        while (shadowOf(main).getNextStartedActivity() != null) {
            continue;
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles so that a start posted by the click has run before it is read.
        TestSupport.idleFor(10);
        Intent next = shadowOf(main).getNextStartedActivity();
        // null means the button only closed the dialog; otherwise the started class's full name is
        // returned.
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void analysisErrorsLeadToTheirDialogs() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A challenged account leads to the sign-in web view, and a rate-limited one only closes
        // the dialog. A third failure's text is checked as a literal, not a resource, and it also
        // offers sign-in.
        assertEquals(WebViewActivity.class.getName(),
                afterErrorDialog("challenged", "challenged123", app.getString(R.string.challenge_required), R.string.login_in));
        assertNull(afterErrorDialog("waiting", "waiting123", app.getString(R.string.rate_limited), R.string.okss));
        // The button that signs in again says so.
        assertEquals(WebViewActivity.class.getName(), afterErrorDialog("troubled", "troubled123", "Sorry, something went wrong.", R.string.login_in));
    }

    @Test
    public void analysisWithoutAnswerOffersRetry() throws Exception {
        WebViewActivity web = TestSupport.signIn("romuser", "rompass");
        // Takes the activity the login started, so the only one left to read is the one the retry
        // button starts.
        shadowOf(web).getNextStartedActivity();
        MainActivity main = TestSupport.startMain();
        // The stub is stopped only after the list progress has gone, so the loading before that
        // still gets its answers.
        TestSupport.idleNowUntil(() -> main.findViewById(R.id.recyclerProgress).getVisibility() == View.GONE);
        service.stub.stop();
        TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.update_err), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idleFor(10);
        // The retry button goes back to AcilisActivity rather than re-running the analysis in
        // place.
        assertEquals(AcilisActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
