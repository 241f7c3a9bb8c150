/*
 * Lists the accounts the signed-in user follows that do not follow back, read from the local
 * followings and followers tables. onCreateView attaches the adapter, empties any leftover list,
 * and calls getDataFromSqlite. That method fills the list and then always hands off to sonKontrol,
 * which shows the empty state when the list stayed empty.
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

public class FragmentBirakanlar extends Fragment {
    private AdaptorKullanici adaptorKullanici;
    private ListView listView;
    private final ArrayList<ModelUsers> modelUsersArrayList = new ArrayList<>();

    @SuppressLint("Range")
    private void getDataFromSqlite(View v, Context context) {
        try {
            // Both placeholders take the same user id, so the outer query and the subquery cover
            // one owner, and accounts are matched by username. The IS NOT NULL filter matters
            // because a single NULL in the subquery would make NOT IN match no rows at all.
            Cursor rs = RomApp.mSqlite.rawQuery("SELECT * FROM followings WHERE owner_id=? AND username NOT IN(SELECT username FROM followers WHERE owner_id=? AND username IS NOT NULL) ", new String[]{PreferencesValues.getInstance(context).stringCek(StringValues.prefUserId), PreferencesValues.getInstance(context).stringCek(StringValues.prefUserId)});
            while (rs.moveToNext()) {
                ModelUsers model = new ModelUsers();
                model.setUserId(rs.getString(rs.getColumnIndex("userid")));
                model.setUsername(rs.getString(rs.getColumnIndex("username")));
                model.setFullname(rs.getString(rs.getColumnIndex("fullname")));
                model.setProfilePic(rs.getString(rs.getColumnIndex("profile_pic_url")));
                this.modelUsersArrayList.add(model);
            }
            rs.close();
            this.adaptorKullanici.notifyDataSetChanged();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        sonKontrol(v, context);
    }

    private void sonKontrol(View v, Context context) {
        if (this.modelUsersArrayList.size() == 0) {
            Button backButton = v.findViewById(R.id.goback);
            TextView error = v.findViewById(R.id.nodata);
            LinearLayout nodatalayout = v.findViewById(R.id.nodataLayout);
            this.listView.setVisibility(View.GONE);
            nodatalayout.setVisibility(View.VISIBLE);
            error.setText(context.getString(R.string.unfollowers_nodata));
            // requireActivity is evaluated at click time and cast to MainActivity.
            backButton.setOnClickListener(view -> ((MainActivity) requireActivity()).fragiKapat());
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_alayi, group, false);
        this.listView = view.findViewById(R.id.listview);
        this.adaptorKullanici = new AdaptorKullanici(this.modelUsersArrayList, requireContext());
        this.listView.setAdapter(this.adaptorKullanici);
        // The fragment can outlive its view, so rows from an earlier load are dropped before the
        // list is reloaded.
        if (this.modelUsersArrayList.size() != 0) {
            this.modelUsersArrayList.clear();
            this.adaptorKullanici.clear();
        }
        ((TextView) view.findViewById(R.id.allTitle)).setText(getString(R.string.xunfollowers));
        getDataFromSqlite(view, requireContext());
        view.findViewById(R.id.backBtn).setOnClickListener(view1 -> ((MainActivity) requireContext()).fragiKapat());
        return view;
    }
}
