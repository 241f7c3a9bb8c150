/*
 * Fills the same list layout under the "blocked by" title from the local followers table rather
 * than the blockers table. It reads at most six of the current owner's rows and hands them to
 * AdaptorMozaikli, tagged "blockers".
 */
package com.reports.romprofile.fragment;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.Fragment;

import com.reports.romprofile.MainActivity;
import com.reports.romprofile.R;
import com.reports.romprofile.RomApp;
import com.reports.romprofile.adaptors.AdaptorMozaikli;
import com.reports.romprofile.commons.PreferencesValues;
import com.reports.romprofile.commons.StringValues;
import com.reports.romprofile.models.ModelUsers;

import java.util.ArrayList;

public class FragmentEngelBlur extends Fragment {

    /**
     * Shared with adaptorMozaikli; filled once per view creation by getUsers.
     */
    private final ArrayList<ModelUsers> modelUsersArrayList = new ArrayList<>();
    ListView listView;
    private AdaptorMozaikli adaptorMozaikli;
    private ContentLoadingProgressBar loadingProgressBar;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_alayi, container, false);

        listView = view.findViewById(R.id.listview);
        loadingProgressBar = view.findViewById(R.id.contentLoadingProgressBar);
        adaptorMozaikli = new AdaptorMozaikli(modelUsersArrayList, requireContext(), "blockers");
        listView.setAdapter(adaptorMozaikli);
        TextView textView = view.findViewById(R.id.allTitle);
        textView.setText(getString(R.string.xblockedby));

        // The list lives on the fragment instance, so rows left from an earlier view are dropped
        // before reloading.
        if (modelUsersArrayList.size() != 0) {
            modelUsersArrayList.clear();
            adaptorMozaikli.clear();
        }

        getUsers();

        view.findViewById(R.id.backBtn).setOnClickListener(v -> ((MainActivity)requireContext()).fragiKapat());

        return view;
    }

    @SuppressLint("Range")
    private void getUsers() {
        loadingProgressBar.setVisibility(View.VISIBLE);

        try {
            // LIMIT 6 caps the list at six entries, whatever the size of the followers table.
            String getQuery = "SELECT * FROM followers WHERE owner_id=? LIMIT 6";
            Cursor cursor = RomApp.mSqlite.rawQuery(getQuery,
                    new String[]{PreferencesValues.getInstance(requireContext()).stringCek(StringValues.prefUserId)});

            if (cursor.getCount() != 0) {
                while (cursor.moveToNext()) {
                    ModelUsers modelUsers = new ModelUsers();
                    String userId = cursor.getString(cursor.getColumnIndex("userid"));
                    String username = cursor.getString(cursor.getColumnIndex("username"));
                    String profilePic = cursor.getString(cursor.getColumnIndex("profile_pic_url"));
                    String fullname = cursor.getString(cursor.getColumnIndex("fullname"));
                    modelUsers.setUserId(userId);
                    modelUsers.setUsername(username);
                    modelUsers.setFullname(fullname);
                    modelUsers.setProfilePic(profilePic);
                    modelUsersArrayList.add(modelUsers);
                }
                // Notified once after the loop, and only when at least one row was read.
                adaptorMozaikli.notifyDataSetChanged();
            }

            cursor.close();

            // Reached only when the query succeeds; after an SQLiteException the progress bar is
            // left as it was.
            loadingProgressBar.setVisibility(View.GONE);

        } catch (SQLiteException s) {
            s.printStackTrace();
        }
    }

}
