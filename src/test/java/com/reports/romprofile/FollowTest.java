/*
 * Checks the follow and unfollow buttons of user rows against the stub service. row opens a
 * dashboard tile and binds one row of the list it shows. followings counts the owner's local rows
 * for one username, and followingCount asks the server for its count through RestConnect. The test
 * follows a fan, then unfollows unfollowers, once through a row bound before the list shrank. Last
 * it stops the stub, so a failed unfollow leaves the data and the row as they were. Each button
 * wait ends when the row swaps which button it shows.
 */
package com.reports.romprofile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.reports.romprofile.connectors.RestConnect;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The follow and unfollow buttons of the user rows. */
@RunWith(RobolectricTestRunner.class)
public class FollowTest {

    @Rule
    public final TestSupport.Stub service = new TestSupport.Stub();

    /** The row at position in the list the tile opens, with its follow state bound. */
    private static View row(MainActivity main, int tile, int position) {
        main.findViewById(tile).performClick();
        TestSupport.idleFor(10);
        ListView list = main.findViewById(R.id.listview);
        // The row is bound with a null convertView, so it is a separate view tied to the user at
        // that position when it was bound.
        return list.getAdapter().getView(position, null, list);
    }

    private static String username(View row) {
        return ((TextView) row.findViewById(R.id.itemUsername)).getText().toString();
    }

    private static long followings(String username) {
        // The username is bound as a parameter, so a name with quotes needs no escaping.
        return DatabaseUtils.queryNumEntries(RomApp.mSqlite, "followings", "owner_id='1' AND username=?", new String[]{username});
    }

    /** The signed-in account's following count on the server. */
    private static int followingCount(MainActivity main) {
        // -1 means no answer yet and -2 means a failed call. The array lets the callback write the
        // value.
        int[] count = {-1};
        RestConnect.getInstance(main).initializeUserInfo("1", new RestConnect.ResponseHandler() {
            @Override
            public void OnSuccess(JSONObject jsonObject) {
                count[0] = jsonObject.optJSONObject("user").optInt("following_count");
            }

            @Override
            public void OnFailure(int statusCode, Throwable throwable, JSONObject jsonObject) {
                count[0] = -2;
            }
        });
        // Idles until either callback has run, so a failing server also ends the wait.
        TestSupport.idleUntil(() -> count[0] != -1);
        return count[0];
    }

    @Test
    public void rowButtonsChangeTheFriendshipOnTheServer() throws Exception {
        TestSupport.signIn("romuser", "rompass");
        MainActivity main = TestSupport.startAnalysed();

        View fan = row(main, R.id.fanFollowers, 0);
        String fanName = username(fan);
        fan.findViewById(R.id.itemBtnFlw).performClick();
        TestSupport.idleUntil(() -> fan.findViewById(R.id.itemBtnUnf).getVisibility() == View.VISIBLE);
        // The followed fan is stored locally, and the server's count goes from 6 to 7.
        assertEquals(1, followings(fanName));
        assertEquals(7, followingCount(main));

        main.fragiKapat();
        View unfollower = row(main, R.id.unFollowers, 0);
        String unfollowerName = username(unfollower);
        ListView list = main.findViewById(R.id.listview);
        // The row count and the second row are taken before the unfollow, for comparing once the
        // list drops the first row.
        int rows = list.getAdapter().getCount();
        View second = list.getAdapter().getView(1, null, list);
        unfollower.findViewById(R.id.itemBtnUnf).performClick();
        TestSupport.idleUntil(() -> unfollower.findViewById(R.id.itemBtnFlw).getVisibility() == View.VISIBLE);
        assertEquals(0, followings(unfollowerName));
        assertEquals(rows - 1, list.getAdapter().getCount());
        // After the unfollow the server's count is back to 6.
        assertEquals(6, followingCount(main));

        // A row bound before the list changed drops its own user, not the one now at its old place.
        String secondName = username(second);
        // After the first removal, position 1 holds the old third row. Once the stale second row
        // drops its own user, that old third row must move up to position 0.
        String third = username(list.getAdapter().getView(1, null, list));
        second.findViewById(R.id.itemBtnUnf).performClick();
        TestSupport.idleUntil(() -> second.findViewById(R.id.itemBtnFlw).getVisibility() == View.VISIBLE);
        assertEquals(rows - 2, list.getAdapter().getCount());
        assertEquals(third, username(list.getAdapter().getView(0, null, list)));
        assertEquals(0, followings(secondName));

        // With the stub stopped the call fails: the row keeps its unfollow button, hides its
        // progress view, and the local row stays.
        service.stub.stop();
        View next = list.getAdapter().getView(0, null, list);
        next.findViewById(R.id.itemBtnUnf).performClick();
        TestSupport.idleUntil(() -> next.findViewById(R.id.itemBtnUnf).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, next.findViewById(R.id.itemProgressBar).getVisibility());
        assertTrue("a failed call keeps the row", followings(username(next)) == 1);
    }
}
