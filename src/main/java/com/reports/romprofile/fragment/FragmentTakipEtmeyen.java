/*
 * Lists users who follow the stored user id but are not followed back, read from the local
 * followers and followings tables. onCreateView inflates the shared list layout, attaches an
 * AdaptorKullanici over modelUsersArrayList, drops rows kept from an earlier view, and then loads
 * rows through getFansFromDB. When the query yields no rows or fails, sayiKontrol replaces the
 * list with a no-data panel.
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

public class FragmentTakipEtmeyen extends Fragment {

    private ListView listView;

    /**
     * A final field of the fragment, so it outlives a recreated view; onCreateView clears it
     * before reloading.
     */
    private final ArrayList<ModelUsers> modelUsersArrayList = new ArrayList<>();

    private AdaptorKullanici adapter;

    /**
     * The lint suppression lets getColumnIndex results be used directly, although that call
     * returns -1 for a missing column. The code relies on each named column existing.
     */
    @SuppressLint("Range")
    private void getFansFromDB(View view, Context context) {
        try {

            String userId = PreferencesValues.getInstance(context).stringCek(StringValues.prefUserId);
            // Both placeholders are bound to the same user id. The subquery leaves out NULL
            // usernames because, in SQL, NOT IN against a list that contains NULL matches no row,
            // which would empty the whole result.
            Cursor cursor = RomApp.mSqlite.rawQuery("SELECT * FROM followers WHERE owner_id=?"
                    +" AND username NOT IN(SELECT username FROM followings WHERE owner_id=? AND username IS NOT NULL) ", new String[]{userId, userId});

            while (cursor.moveToNext()){
                ModelUsers users = new ModelUsers();
                users.setUserId(cursor.getString(cursor.getColumnIndex("userid")));
                users.setUsername(cursor.getString(cursor.getColumnIndex("username")));
                users.setFullname(cursor.getString(cursor.getColumnIndex("fullname")));
                users.setProfilePic(cursor.getString(cursor.getColumnIndex("profile_pic_url")));
                modelUsersArrayList.add(users);
            }
            cursor.close();
            adapter.notifyDataSetChanged();

            sayiKontrol(view, context);

        } catch (SQLiteException ignored) {

            // On a database error the exception is dropped, but the empty check still runs. The
            // no-data panel therefore appears if no row was added before the failure.
            sayiKontrol(view, context);
        }
    }

    private void sayiKontrol(View view, Context context){
        // Acts only when the list is empty. The view is freshly inflated on each onCreateView, so
        // nothing needs undoing when rows exist.
        if(modelUsersArrayList.size()==0){
            Button goback = view.findViewById(R.id.goback);
            TextView nodata = view.findViewById(R.id.nodata);
            LinearLayout nodataLayout = view.findViewById(R.id.nodataLayout);

            listView.setVisibility(View.GONE);
            nodataLayout.setVisibility(View.VISIBLE);
            nodata.setText(context.getString(R.string.fans_nodata));

            goback.setOnClickListener(v -> {
                ((MainActivity)context).fragiKapat();
            });

        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_alayi, container, false);

        listView = view.findViewById(R.id.listview);
        adapter = new AdaptorKullanici(modelUsersArrayList, requireContext());
        listView.setAdapter(adapter);

        // Without this clear, a returning view would show the old rows followed by the same rows
        // loaded again.
        if (modelUsersArrayList.size() != 0) {
            modelUsersArrayList.clear();
            adapter.clear();
        }

        TextView textView = view.findViewById(R.id.allTitle);
        textView.setText(getString(R.string.xfans));

        getFansFromDB(view, requireContext());

        view.findViewById(R.id.backBtn).setOnClickListener(v -> {

            ((MainActivity)requireContext()).fragiKapat();

        });

        return view;
    }
}
