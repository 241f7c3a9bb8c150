/*
 * Shows users recorded as new followers: rows of the local lost_earned table whose type is
 * 'newFollowers' for the stored user id. onCreateView inflates the shared list layout, binds an
 * AdaptorKullanici to modelUsersArrayList, clears leftover rows, sets the title and calls
 * getDataFromDB. That method loads the rows, then sayiKontrol shows a no-data panel when the list
 * is empty and always hides the progress bar.
 */
package com.reports.romprofile.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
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
import com.reports.romprofile.adaptors.AdaptorKullanici;
import com.reports.romprofile.commons.PreferencesValues;
import com.reports.romprofile.commons.StringValues;
import com.reports.romprofile.models.ModelUsers;

import java.util.ArrayList;

public class FragmentYeniEden extends Fragment {

    private final ArrayList<ModelUsers> modelUsersArrayList = new ArrayList<>();
    private ContentLoadingProgressBar progressBar;
    private AdaptorKullanici adaptorKullanici;
    private ListView listView;

    /**
     * The lint suppression covers getColumnIndex, which returns -1 for an absent column. The image
     * comes from profile_pic, unlike profile_pic_url in the followers table, and the full name is
     * not read.
     */
    @SuppressLint("Range")
    private void getDataFromDB(View view, Context context) {
        try {
            // The type value is matched exactly as written, so rows stored under any other
            // spelling are not listed.
            Cursor cursor = RomApp.mSqlite.rawQuery("SELECT * FROM lost_earned WHERE owner_id=? AND type='newFollowers'", new String[]{PreferencesValues.getInstance(context).stringCek(StringValues.prefUserId)});
            while (cursor.moveToNext()) {
                ModelUsers users = new ModelUsers();
                users.setUserId(cursor.getString(cursor.getColumnIndex("userid")));
                users.setUsername(cursor.getString(cursor.getColumnIndex("username")));
                users.setProfilePic(cursor.getString(cursor.getColumnIndex("profile_pic")));
                modelUsersArrayList.add(users);
            }
            cursor.close();

            // The empty check reads only the list size, so its order relative to
            // notifyDataSetChanged does not affect the result.
            sayiKontrol(view, context);
            adaptorKullanici.notifyDataSetChanged();

        } catch (SQLiteException ex) {
            // A failed query only prints the stack trace and skips sayiKontrol, so neither the
            // no-data panel nor the progress-bar hide runs on this path.
            ex.printStackTrace();
        }

    }

    private void sayiKontrol(View view, Context context) {
        if (modelUsersArrayList.size() == 0) {
            Button goBack = view.findViewById(R.id.goback);
            TextView nodata = view.findViewById(R.id.nodata);
            LinearLayout nodataLayout = view.findViewById(R.id.nodataLayout);

            listView.setVisibility(View.GONE);
            nodataLayout.setVisibility(View.VISIBLE);
            nodata.setText(context.getString(R.string.newfollowers_nodata));

            // Casts the context passed from onCreateView, which is requireContext(); it must be a
            // MainActivity.
            goBack.setOnClickListener(v -> ((MainActivity)context).fragiKapat());
        }

        // Outside the empty check, so the loader is hidden for both empty and non-empty results.
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_alayi, container, false);

        progressBar = view.findViewById(R.id.contentLoadingProgressBar);
        listView = view.findViewById(R.id.listview);
        adaptorKullanici = new AdaptorKullanici(modelUsersArrayList, requireContext());
        listView.setAdapter(adaptorKullanici);

        // The list field survives when the view is recreated; clearing both the list and the
        // adapter keeps a reload from duplicating entries.
        if (modelUsersArrayList.size() != 0) {
            modelUsersArrayList.clear();
            adaptorKullanici.clear();
        }

        TextView textView = view.findViewById(R.id.allTitle);
        textView.setText(getString(R.string.xnew_followers));

        getDataFromDB(view, requireContext());

        view.findViewById(R.id.backBtn).setOnClickListener(v -> {

            ((MainActivity)requireContext()).fragiKapat();

        });

        return view;
    }
}
