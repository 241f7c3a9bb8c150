/*
 * Builds the "blocked by" list for the signed-in user, whose id is read from preferences, out of a
 * local SQLite table named blockers. onCreateView first seeds blockers with entries from a bundled
 * JSON asset, then reads the user's lost_earned rows and checks each username over RestConnect.
 * Depending on each reply, the check adds or removes a blockers row and then rebuilds the list
 * from the table. modelUsersArrayList is shared by the adapter and every loader, and sayiKontrol
 * swaps in an empty-state layout when no rows remain.
 */
package com.reports.romprofile.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.Fragment;

import com.reports.romprofile.MainActivity;
import com.reports.romprofile.R;
import com.reports.romprofile.RomApp;
import com.reports.romprofile.adaptors.AdaptorEngel;
import com.reports.romprofile.commons.PreferencesValues;
import com.reports.romprofile.commons.StringValues;
import com.reports.romprofile.connectors.RestConnect;
import com.reports.romprofile.models.ModelUsers;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentEngel extends Fragment {

    /**
     * Backing list owned by adaptorEngel; getBlockersFromDB clears and refills it in place so the
     * adapter keeps the same reference.
     */
    private final ArrayList<ModelUsers> modelUsersArrayList = new ArrayList<>();
    private ListView listView;
    private AdaptorEngel adaptorEngel;
    private RestConnect restConnect;
    private ContentLoadingProgressBar loadingProgressBar;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_alayi, container, false);

        // Kept in a field because checkFriendship uses it for every lost_earned row.
        restConnect = RestConnect.getInstance(requireContext());

        listView = view.findViewById(R.id.listview);
        loadingProgressBar = view.findViewById(R.id.contentLoadingProgressBar);
        adaptorEngel = new AdaptorEngel(modelUsersArrayList, requireContext());
        listView.setAdapter(adaptorEngel);
        TextView textView = view.findViewById(R.id.allTitle);
        textView.setText(getString(R.string.xblockedby));

        // The list is a field of the fragment, not of the view, so it can still hold rows when the
        // view is inflated again; it is emptied before reloading to avoid duplicates.
        if (modelUsersArrayList.size() != 0) {
            modelUsersArrayList.clear();
            adaptorEngel.clear();
        }

        // Seeding runs before getUsers so that getBlockersFromDB, reached on either branch,
        // already sees the seeded rows.
        initRandUsers(requireContext());
        getUsers(view, requireContext());


        view.findViewById(R.id.backBtn).setOnClickListener(v -> ((MainActivity)requireContext()).fragiKapat());

        return view;
    }

    /**
     * Inserts blockers rows from exampleJson.json: picks
     * results[employmentNum].data.user.followers_data.uu_datas and takes its first blockerCount
     * entries, both counts coming from preferences. Any missing key or out-of-range index throws
     * JSONException, which ends the method after logging.
     */
    private void initRandUsers(Context context) {

        loadingProgressBar.setVisibility(View.VISIBLE);

        try {
            JSONObject datMain = new JSONObject(fetchExampleJson());
            JSONArray resultsArray = datMain.getJSONArray("results");

            // Index into results; for example 2 selects the third result, and a value past the
            // array end inserts nothing.
            int employmentNum = PreferencesValues.getInstance(context).integerCek(StringValues.prefEmployeSizes);

            JSONObject firstItem = resultsArray.getJSONObject(employmentNum);
            JSONObject data = firstItem.getJSONObject("data");
            JSONObject user = data.getJSONObject("user");
            JSONObject followersData = user.getJSONObject("followers_data");
            JSONArray userDatas = followersData.getJSONArray("uu_datas");

            // If this exceeds the length of uu_datas, rows before the bad index are already
            // inserted when the exception stops the loop.
            int blockerCount = PreferencesValues.getInstance(context).integerCek(StringValues.prefEngelSizes);

            for (int i = 0; i < blockerCount; i++) {
                JSONObject uuData = userDatas.getJSONObject(i);
                JSONObject node = uuData.getJSONObject("node");

                String id = node.getString("id");
                String nickname = node.getString("nickname");
                String givename = node.getString("givename");
                String imageUrl = node.getString("image_uri");

                // Ids already stored for this owner are skipped, so a repeat visit does not
                // rewrite the row with a new random suffix.
                if (!isBlockerExist(id, context)) {

                    Random rand = new Random();
                    int max = 7;
                    // nextInt(7) yields 0 to 6, so the suffix added below runs from 1 to 7; num 3
                    // turns "alex" into "alex4".
                    int num = rand.nextInt(max);

                    String ownerID = PreferencesValues.
                            getInstance(context).stringCek(StringValues.prefUserId);

                    String otherNick = nickname + (num + 1);

                    // The five placeholders are bound in column order: id, suffixed nickname,
                    // givename, image_uri, owner id.
                    String insertEngel = "INSERT or replace INTO blockers (user_id, username, fullname, profile_pic_url, owner_id)" +
                            " VALUES(?,?,?,?,?)";
                    RomApp.mSqlite.execSQL(insertEngel, new Object[]{id, otherNick, givename, imageUrl, ownerID});

                }

            }


        } catch (JSONException e) {
            System.out.println("testRand JSONException: " + e.getMessage());
        }



    }

    /**
     * Returns the whole asset as a UTF-8 string, or null if opening or reading throws IOException.
     */
    public String fetchExampleJson() {

        String jsonString = null;
        try {

            AssetManager assetManager = requireActivity().getAssets();
            InputStream inputStream = assetManager.open("exampleJson.json");

            // The buffer is sized from available() and filled by one read call, so the string
            // holds whatever that single read returned.
            int size = inputStream.available();
            byte[] buffer = new byte[size];
            inputStream.read(buffer);

            inputStream.close();


            jsonString = new String(buffer, StandardCharsets.UTF_8);


        } catch (IOException e) {
            e.printStackTrace();
        }



        return jsonString;
    }

    @SuppressLint("Range")
    private void getUsers(View view, Context context) {
        loadingProgressBar.setVisibility(View.VISIBLE);

        try {
            String getQuery = "SELECT * FROM lost_earned WHERE owner_id=?";
            Cursor cursor = RomApp.mSqlite.rawQuery(getQuery,
                    new String[]{PreferencesValues.getInstance(requireContext()).stringCek(StringValues.prefUserId)});

            if (cursor.getCount() != 0) {
                while (cursor.moveToNext()) {
                    String userId = cursor.getString(cursor.getColumnIndex("userid"));
                    String username = cursor.getString(cursor.getColumnIndex("username"));
                    String profilePic = cursor.getString(cursor.getColumnIndex("profile_pic"));

                    // Each call is asynchronous and its callback reloads the list, so with N rows
                    // the list is rebuilt up to N more times as replies arrive.
                    checkFriendship(userId, username, profilePic, context, view);
                }
            } else {
                getBlockersFromDB(view, context);
            }
            cursor.close();
        } catch (SQLiteException s) {
            s.printStackTrace();
        }
    }

    @SuppressLint("Range")
    private void getBlockersFromDB(View view, Context context) {
        if (modelUsersArrayList.size() != 0) { modelUsersArrayList.clear(); }

        String getBlockersQuery = "SELECT * FROM blockers WHERE owner_id=? ORDER BY id DESC";
        Cursor cursor = RomApp.mSqlite.rawQuery(getBlockersQuery,
                new String[]{PreferencesValues.getInstance(context).stringCek(StringValues.prefUserId)});

        if (cursor.getCount() != 0) {
            while (cursor.moveToNext()) {
                ModelUsers modelUsers = new ModelUsers();
                modelUsers.setUserId(cursor.getString(cursor.getColumnIndex("user_id")));
                modelUsers.setUsername(cursor.getString(cursor.getColumnIndex("username")));
                modelUsers.setFullname(cursor.getString(cursor.getColumnIndex("fullname")));
                modelUsers.setProfilePic(cursor.getString(cursor.getColumnIndex("profile_pic_url")));
                modelUsersArrayList.add(modelUsers);
                // Called after each added row rather than once after the loop.
                adaptorEngel.notifyDataSetChanged();
            }
        }
        cursor.close();

        sayiKontrol(view, context);
    }

    /**
     * Requests the profile for username. A reply holding graphql.user.profile_pic_url_hd removes
     * that user's blockers row. A reply missing those keys inserts a row with an empty fullname
     * and the lost_earned picture. A failed request changes nothing. All three outcomes end by
     * reloading the list.
     */
    private void checkFriendship(String userId, String username, String profilePic, Context context, View view) {
        restConnect.inPicA1(username, new RestConnect.ResponseHandler() {
            @Override
            public void OnSuccess(JSONObject datMain) {
                try {
                    JSONObject graphql = datMain.getJSONObject("graphql");
                    JSONObject user = graphql.getJSONObject("user");
                    // This local shadows the parameter; only the catch block below uses the
                    // parameter's value.
                    String profilePic = user.getString("profile_pic_url_hd");
                    System.out.println(profilePic);

                    if (isBlockerExist(userId, context)) {
                        String ownerID = PreferencesValues.getInstance(context).stringCek(StringValues.prefUserId);
                        String deleteBlocker = "DELETE FROM blockers WHERE user_id=? AND owner_id=?";
                        RomApp.mSqlite.execSQL(deleteBlocker, new Object[]{userId, ownerID});
                    }
                } catch (JSONException e) {
                    if (!isBlockerExist(userId, context)) {
                        String ownerID = PreferencesValues.getInstance(context).stringCek(StringValues.prefUserId);
                        // The fullname column is written as an empty string literal, so only four
                        // values are bound.
                        String insertBlocker = "INSERT or replace INTO blockers (user_id, username, fullname, profile_pic_url, owner_id) VALUES(?,?,'',?,?)";
                        RomApp.mSqlite.execSQL(insertBlocker, new Object[]{userId, username, profilePic, ownerID});
                    }
                }
                getBlockersFromDB(view, context);
            }
            @Override
            public void OnFailure(int statusCode, Throwable error, JSONObject response) {
                getBlockersFromDB(view, context);
            }
        });
    }

    /**
     * Reports whether a blockers row exists for this user id under the current owner;
     * try-with-resources closes the cursor on return or exception.
     */
    private boolean isBlockerExist(String userId, Context context) {
        String checkEngelQuery = "SELECT * FROM blockers WHERE user_id=? AND owner_id=?";
        try (Cursor cursor = RomApp.mSqlite.rawQuery(checkEngelQuery, new String[]{userId, PreferencesValues.getInstance(context).stringCek(StringValues.prefUserId)})) {
            return cursor.getCount() != 0;
        }
    }

    /**
     * With an empty list, hides the ListView, shows nodataLayout with the blockers message and
     * makes its button close the fragment; the progress bar is hidden either way.
     */
    private void sayiKontrol(View view, Context context) {

        if (modelUsersArrayList.size() == 0) {

            Button gobackButton = view.findViewById(R.id.goback);
            TextView noText = view.findViewById(R.id.nodata);
            LinearLayout noLayout = view.findViewById(R.id.nodataLayout);
            listView.setVisibility(View.GONE);
            noLayout.setVisibility(View.VISIBLE);

            noText.setText(context.getString(R.string.blockers_nodata));

            gobackButton.setOnClickListener(v -> ((MainActivity)context).fragiKapat());
        }

        loadingProgressBar.setVisibility(View.GONE);

    }

}
