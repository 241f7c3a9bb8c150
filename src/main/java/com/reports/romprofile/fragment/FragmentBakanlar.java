/*
 * Shows the stored visitor list for the signed-in user, whose id is read from preferences.
 * onCreateView resets the list and adapter, then runs setFromClick when the notify-clicked
 * preference is set, or goes straight to getVisitorsFromDB otherwise. setFromClick ends by calling
 * getVisitorsFromDB, which ends by calling sayiKontrol to hide the progress bar and show the empty
 * state when nothing was loaded. Every query goes through the shared database handle
 * RomApp.mSqlite.
 */
package com.reports.romprofile.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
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
import com.reports.romprofile.adaptors.AdaptorMozaikli;
import com.reports.romprofile.commons.PreferencesValues;
import com.reports.romprofile.commons.StringValues;
import com.reports.romprofile.models.ModelUsers;

import java.util.ArrayList;

public class FragmentBakanlar extends Fragment {
    private AdaptorMozaikli adaptorMozaikli;
    private ContentLoadingProgressBar contentLoadingProgressBar;
    private ListView listView;
    private final ArrayList<ModelUsers> modelUsersArrayList = new ArrayList<>();

    @SuppressLint("Range")
    private void getVisitorsFromDB(View v, Context context) {
        // Rows are limited to the current user's owner_id and come newest first by id.
        Cursor rs = RomApp.mSqlite.rawQuery("SELECT * FROM visitors  WHERE owner_id=? ORDER BY id DESC", new String[]{PreferencesValues.getInstance(context).stringCek(StringValues.prefUserId)});
        if (rs.getCount() != 0) {
            while (rs.moveToNext()) {
                ModelUsers model = new ModelUsers();
                model.setUserId(rs.getString(rs.getColumnIndex("userid")));
                model.setUsername(rs.getString(rs.getColumnIndex("username")));
                model.setFullname(rs.getString(rs.getColumnIndex("fullname")));
                model.setProfilePic(rs.getString(rs.getColumnIndex("profile_pic_url")));
                this.modelUsersArrayList.add(model);
                // The adapter is notified after each added row rather than once at the end.
                this.adaptorMozaikli.notifyDataSetChanged();
            }
        }
        rs.close();
        sayiKontrol(v, context);
    }

    private void sayiKontrol(View v, Context context) {
        // The progress bar is hidden whether or not any rows were loaded.
        this.contentLoadingProgressBar.setVisibility(View.GONE);
        // The empty layout is set up only here; a non-empty result leaves the list visible and the
        // layout untouched.
        if (this.modelUsersArrayList.size() == 0) {
            Button backButton = v.findViewById(R.id.goback);
            TextView error = v.findViewById(R.id.nodata);
            LinearLayout nodatalayout = v.findViewById(R.id.nodataLayout);
            this.listView.setVisibility(View.GONE);
            nodatalayout.setVisibility(View.VISIBLE);
            error.setText(context.getString(R.string.no_data_default));
            // The context is cast to MainActivity when the button is clicked, so the host must be
            // that activity.
            backButton.setOnClickListener(view -> ((MainActivity) context).fragiKapat());
        }
    }

    /**
     * Returns true when no visitors row for any owner carries this userid.
     */
    private boolean controlVisitors(String userid) {
        try (Cursor rs = RomApp.mSqlite.rawQuery("SELECT * FROM visitors WHERE userid=?", new String[]{String.valueOf(userid)})) {
            return rs.getCount() == 0;
        }
    }

    @SuppressLint("Range")
    private void setFromClick(View v, Context context) {
        // Picks at most one follower of the current user whose username is not yet in visitors
        // under any owner.
        Cursor rs = RomApp.mSqlite.rawQuery("SELECT * FROM followers WHERE owner_id=? AND username NOT IN(SELECT username FROM visitors WHERE username IS NOT NULL) LIMIT 1", new String[]{PreferencesValues.getInstance(context).stringCek(StringValues.prefUserId)});
        if (rs.getCount() != 0) {
            while (rs.moveToNext()) {
                String id = rs.getString(rs.getColumnIndex("userid"));
                String username = rs.getString(rs.getColumnIndex("username"));
                String profilePic = rs.getString(rs.getColumnIndex("profile_pic_url"));
                String fullname = rs.getString(rs.getColumnIndex("fullname"));
                // A new pick is stored as a visitor and the notify-clicked flag is cleared; a pick
                // whose userid is already present sets the flag instead. When no follower matches,
                // the flag keeps its value.
                if (controlVisitors(id)) {
                    PreferencesValues.getInstance(context).booleanEkle(StringValues.prefNotifyClicked, false);
                    // String.valueOf turns a null column into the text "null" rather than SQL
                    // NULL.
                    RomApp.mSqlite.execSQL("INSERT or replace INTO visitors (userid, username, profile_pic_url, fullname, owner_id) VALUES(?,?,?,?,?)", new Object[]{String.valueOf(id), String.valueOf(username), String.valueOf(profilePic), String.valueOf(fullname), PreferencesValues.getInstance(context).stringCek(StringValues.prefUserId)});
                } else {
                    PreferencesValues.getInstance(context).booleanEkle(StringValues.prefNotifyClicked, true);
                }
            }
        }
        rs.close();
        getVisitorsFromDB(v, context);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_alayi, group, false);
        this.contentLoadingProgressBar = view.findViewById(R.id.contentLoadingProgressBar);
        this.listView = view.findViewById(R.id.listview);
        // The fragment may outlive its view: a new view lists the visitors afresh.
        this.modelUsersArrayList.clear();
        this.adaptorMozaikli = new AdaptorMozaikli(this.modelUsersArrayList, requireContext(), "stalkers");
        this.listView.setAdapter(this.adaptorMozaikli);
        ((TextView) view.findViewById(R.id.allTitle)).setText(getString(R.string.xvisitors));
        // The flag defaults to false, so without it only the stored visitors are listed.
        if (PreferencesValues.getInstance(requireContext()).booleanCek(StringValues.prefNotifyClicked, false)) {
            setFromClick(view, requireContext());
        } else {
            getVisitorsFromDB(view, requireContext());
        }
        view.findViewById(R.id.backBtn).setOnClickListener(view1 -> ((MainActivity) requireContext()).fragiKapat());
        return view;
    }
}
