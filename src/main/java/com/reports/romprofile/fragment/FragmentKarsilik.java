/*
 * Lists mutual connections: rows for the current owner whose username appears in both the
 * followings and followers tables. The join result is copied into the shared list behind
 * AdaptorKullanici. sayiKontrol then shows an empty-state layout when nothing matched.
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
import androidx.fragment.app.Fragment;

import com.reports.romprofile.MainActivity;
import com.reports.romprofile.R;
import com.reports.romprofile.RomApp;
import com.reports.romprofile.adaptors.AdaptorKullanici;
import com.reports.romprofile.commons.PreferencesValues;
import com.reports.romprofile.commons.StringValues;
import com.reports.romprofile.models.ModelUsers;

import java.util.ArrayList;

public class FragmentKarsilik extends Fragment {

    private final ArrayList<ModelUsers> modelUsersArrayList = new ArrayList<>();
    private ListView listView;
    private AdaptorKullanici adaptorKullanici;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_alayi, container, false);

        listView = view.findViewById(R.id.listview);
        adaptorKullanici = new AdaptorKullanici(modelUsersArrayList, requireContext());
        listView.setAdapter(adaptorKullanici);

        // The list survives recreation of the view, so earlier rows are cleared before the query
        // refills it.
        if (modelUsersArrayList.size() != 0) {
            modelUsersArrayList.clear();
            adaptorKullanici.clear();
        }

        TextView textView = view.findViewById(R.id.allTitle);
        textView.setText(getString(R.string.xmutual));

        getMutualsFromDB(view, requireContext());

        view.findViewById(R.id.backBtn).setOnClickListener(v -> ((MainActivity)requireContext()).fragiKapat());

        return view;
    }

    /**
     * Runs the join, copies each row into a ModelUsers, notifies the adapter once and then checks
     * for an empty result; an SQLiteException skips the empty-state check.
     */
    @SuppressLint("Range")
    private void getMutualsFromDB(View view, Context context) {
        try {
            // Rows match on username, not on user id. Both owner_id placeholders get the same
            // preference value, so only pairs belonging to the current user join; a username
            // appearing twice in one table produces one row per pairing.
            String getMutualsQuery = "SELECT * FROM followings INNER JOIN followers ON followings.username = followers.username" +
                    " WHERE followings.owner_id=?" +
                    " AND followers.owner_id=? ";
            Cursor cursor = RomApp.mSqlite.rawQuery(getMutualsQuery, new String[]{
                    PreferencesValues.getInstance(context).stringCek(StringValues.prefUserId),
                    PreferencesValues.getInstance(context).stringCek(StringValues.prefUserId)});

            // No count check is needed here: an empty cursor just skips the loop and sayiKontrol
            // handles the empty case.
            while (cursor.moveToNext()) {
                ModelUsers modelUsers = new ModelUsers();
                String userId = cursor.getString(cursor.getColumnIndex("userid"));
                String username = cursor.getString(cursor.getColumnIndex("username"));
                String fullname = cursor.getString(cursor.getColumnIndex("fullname"));
                String profilePic = cursor.getString(cursor.getColumnIndex("profile_pic_url"));
                modelUsers.setUserId(userId);
                modelUsers.setUsername(username);
                modelUsers.setFullname(fullname);
                modelUsers.setProfilePic(profilePic);
                modelUsersArrayList.add(modelUsers);
            }
            cursor.close();

            adaptorKullanici.notifyDataSetChanged();

            sayiKontrol(view, context);

        } catch (SQLiteException s) {
            s.printStackTrace();
        }
    }

    /**
     * When the join produced no rows, hides the list, shows nodataLayout with the mutuals message
     * and makes its button close the fragment.
     */
    private void sayiKontrol(View view, Context context) {
        if (modelUsersArrayList.size() == 0) {

            Button gobackButton = view.findViewById(R.id.goback);
            TextView noText = view.findViewById(R.id.nodata);
            LinearLayout noLayout = view.findViewById(R.id.nodataLayout);
            listView.setVisibility(View.GONE);
            noLayout.setVisibility(View.VISIBLE);

            noText.setText(context.getString(R.string.mutuals_nodata));

            gobackButton.setOnClickListener(v -> ((MainActivity)context).fragiKapat());
        }
    }

}
