/*
 * Shows a list of users with a follow or unfollow button, each tied to a local SQLite table
 * "followings" whose rows are scoped by the signed-in owner id kept in preferences. Each bind
 * counts the matching rows for the user to decide which button to show. A tap hides both buttons
 * behind a progress bar and sends a "follow" or "unfollow" call through the shared RestConnect.
 * Its callbacks are posted to a Handler, where success writes the local table and swaps the
 * button, while failure restores the previous button. A successful unfollow also removes the user
 * from the adapter. Tapping the profile picture opens the user's instagram.com profile.
 */
package com.reports.romprofile.adaptors;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.reports.romprofile.R;
import com.reports.romprofile.RomApp;
import com.reports.romprofile.commons.CircularImageView;
import com.reports.romprofile.commons.PreferencesValues;
import com.reports.romprofile.commons.StringValues;
import com.reports.romprofile.connectors.RestConnect;
import com.reports.romprofile.models.ModelUsers;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONObject;

@SuppressWarnings({"unused", "deprecation"})
public class AdaptorKullanici extends ArrayAdapter<ModelUsers> {

    private final ArrayList<ModelUsers> usersArrayList;
    private final Context mContext;
    private final RestConnect restConnect;
    // Created with the no-argument constructor, so it is tied to the Looper of the thread that
    // builds the adapter; every network callback posts through it so database and view changes run
    // on that thread.
    private final Handler handler = new Handler();

    public AdaptorKullanici(ArrayList<ModelUsers> usersArrayList, Context mContext) {
        super(mContext, R.layout.rows_kullanici, usersArrayList);
        this.usersArrayList = usersArrayList;
        this.mContext = mContext;
        restConnect = RestConnect.getInstance(mContext);
    }
    @Override
    public int getCount() {
        return usersArrayList.size();
    }

    @NonNull
    @Override
    public View getView(final int position, View convertView, @NonNull ViewGroup parent) {

        final ModelUsers modelUsers = getItem(position);
        ViewHolder viewHolder;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.rows_kullanici, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder)convertView.getTag();
        }
        if(modelUsers != null){

            // Both buttons are reset before the lookup below so a recycled row never shows two
            // buttons or the previous user's state.
            viewHolder.followButton.setVisibility(View.GONE);
            viewHolder.unfollowButton.setVisibility(View.GONE);

            viewHolder.username.setText(modelUsers.getUsername());
            viewHolder.fullname.setText(modelUsers.getFullname());

            // Matches on owner id and username: zero rows means not followed and shows follow,
            // while one or more rows shows unfollow.
            Cursor cursor = RomApp.mSqlite.rawQuery("SELECT * FROM followings WHERE owner_id=? AND username = ?",
                    new String[]{PreferencesValues.getInstance(mContext).stringCek(StringValues.prefUserId), String.valueOf(modelUsers.getUsername())});
            if(cursor.getCount() == 0){
                viewHolder.followButton.setVisibility(View.VISIBLE);
            }else{
                viewHolder.unfollowButton.setVisibility(View.VISIBLE);
            }

            // Only the count is needed, so the cursor is closed straight after it is read on every
            // bind.
            cursor.close();
            ViewHolder vh = viewHolder;
            viewHolder.followButton.setOnClickListener(view -> {

                // While the request is in flight both buttons are gone, so the row cannot be
                // tapped a second time until a callback restores one.
                vh.followButton.setVisibility(View.GONE);
                vh.unfollowButton.setVisibility(View.GONE);
                vh.progressBar.setVisibility(View.VISIBLE);

                // The first argument names the action and the second is the target user's id; the
                // result arrives through OnSuccess or OnFailure.
                restConnect.inCreate("follow",modelUsers.getUserId(), new RestConnect.ResponseHandler() {

                    @Override
                    public void OnSuccess(final JSONObject data) {
                        handler.post(() -> {
                            // Each value goes through String.valueOf, so a null field is stored as
                            // the text "null" rather than SQL NULL.
                            RomApp.mSqlite.execSQL("INSERT INTO followings" +
                                    " (userid, username, profile_pic_url, fullname, owner_id)" +
                                    " VALUES (?, ?, ?, ?, ?)",
                                    new Object[]{String.valueOf(modelUsers.getUserId()), String.valueOf(modelUsers.getUsername()), String.valueOf(modelUsers.getProfilePic()),
                                            String.valueOf(modelUsers.getFullname()), PreferencesValues.getInstance(mContext).stringCek(StringValues.prefUserId)});

                            // Showing unfollow matches what the next bind's query will find now
                            // that the row exists.
                            vh.unfollowButton.setVisibility(View.VISIBLE);
                            vh.progressBar.setVisibility(View.GONE);
                        });
                    }

                    @Override
                    public void OnFailure(int statusCode, Throwable error, final JSONObject data) {
                        handler.post(() -> {
                            // On failure nothing is written, so the follow button returns and the
                            // local table is unchanged.
                            vh.followButton.setVisibility(View.VISIBLE);
                            vh.progressBar.setVisibility(View.GONE);
                        });
                    }
                });

            });

            viewHolder.unfollowButton.setOnClickListener(view -> {

                // Unfollow mirrors the follow flow: both buttons are hidden and progress is shown
                // until the callback runs.
                vh.followButton.setVisibility(View.GONE);
                vh.unfollowButton.setVisibility(View.GONE);
                vh.progressBar.setVisibility(View.VISIBLE);

                restConnect.inCreate("unfollow",modelUsers.getUserId(), new RestConnect.ResponseHandler() {

                    @Override
                    public void OnSuccess(final JSONObject data) {
                        handler.post(() -> {
                            // This deletes by owner and userid, then drops this user's row wherever
                            // it stands now: the list may have changed since the row was bound.
                            RomApp.mSqlite.execSQL("DELETE FROM followings WHERE owner_id=? AND userid =?",
                                    new Object[]{PreferencesValues.getInstance(mContext).stringCek(StringValues.prefUserId), String.valueOf(modelUsers.getUserId())});
                            // The follow button is made visible here, but remove() below drops
                            // this user from the adapter, so the next layout pass rebinds the row
                            // for whoever now takes its place.
                            vh.followButton.setVisibility(View.VISIBLE);
                            vh.progressBar.setVisibility(View.GONE);
                            remove(modelUsers);
                        });
                    }

                    @Override
                    public void OnFailure(final int statusCode, final Throwable error, final JSONObject data) {
                        handler.post(() -> {
                            // On failure the row still counts as followed, so the unfollow button
                            // comes back.
                            vh.unfollowButton.setVisibility(View.VISIBLE);
                            vh.progressBar.setVisibility(View.GONE);
                        });
                    }
                });
            });

            // Only URLs starting with "https" are loaded; otherwise the pending load for this
            // recycled view is cancelled and the image cleared.
            if(modelUsers.getProfilePic() != null && modelUsers.getProfilePic().startsWith("https"))
                Picasso.get().load(modelUsers.getProfilePic()).into(viewHolder.profilePic);
            else {
                Picasso.get().cancelRequest(viewHolder.profilePic);
                viewHolder.profilePic.setImageDrawable(null);
            }

            // Here the profile picture, not the whole row, opens the profile; without the app
            // installed the catch falls back to the web URL.
            viewHolder.profilePic.setOnClickListener(view -> {
                Uri uri = Uri.parse("http://instagram.com/_u/" + modelUsers.getUsername());
                Intent appIntent = new Intent(Intent.ACTION_VIEW, uri);

                appIntent.setPackage("com.instagram.android");

                try {
                    mContext.startActivity(appIntent);
                } catch (ActivityNotFoundException e) {
                    mContext.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://instagram.com/" + modelUsers.getUsername())));
                }
            });
        }
        return convertView;
    }

    // Removes by index from the stored list and then redraws; an index outside 0 to size minus 1
    // throws IndexOutOfBoundsException from the list.
    public void removeItem(int position) {
        usersArrayList.remove(position);
        notifyDataSetChanged();
    }

    private static class ViewHolder {
        CircularImageView profilePic;
        TextView username, fullname, followButton, unfollowButton;
        ProgressBar progressBar;
        ViewGroup container;

        ViewHolder(View v){
            profilePic = v.findViewById(R.id.itemProfilePic);
            username = v.findViewById(R.id.itemUsername);
            fullname = v.findViewById(R.id.itemFullname);
            followButton = v.findViewById(R.id.itemBtnFlw);
            unfollowButton = v.findViewById(R.id.itemBtnUnf);
            progressBar = v.findViewById(R.id.itemProgressBar);
            container = v.findViewById(R.id.itemLayout);
        }
    }
}
