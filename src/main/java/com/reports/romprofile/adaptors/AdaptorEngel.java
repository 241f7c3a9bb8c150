/*
 * Binds each ModelUsers item into an inflated rows_kullanici row for a list, showing a display
 * name, an "@"-prefixed handle and a profile picture loaded with Picasso. Both follow buttons are
 * hidden, so the row only displays data. Tapping a row opens that user's instagram.com profile,
 * first in the Instagram app and otherwise as a plain web link. Each inflated row keeps a
 * ViewHolder in its tag so recycled rows skip the view lookups.
 */
package com.reports.romprofile.adaptors;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.reports.romprofile.R;
import com.reports.romprofile.commons.CircularImageView;
import com.reports.romprofile.models.ModelUsers;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

@SuppressWarnings("unused")
public class AdaptorEngel extends ArrayAdapter<ModelUsers> {

    /**
     * Kept alongside the list handed to the superclass constructor; getCount reads its size, so
     * the row count follows whatever this list holds.
     */
    private final ArrayList<ModelUsers> usersArrayList;
    private final Context mContext;

    public AdaptorEngel(ArrayList<ModelUsers> usersArrayList, Context mContext) {
        super(mContext, R.layout.rows_kullanici, usersArrayList);
        this.usersArrayList = usersArrayList;
        this.mContext = mContext;

    }
    @Override
    public int getCount() {
        return usersArrayList.size();
    }

    @NonNull
    @Override
    public View getView(final int position, View convertView, @NonNull ViewGroup parent) {

        // A null item skips all binding below, so a recycled view would keep the previous user's
        // text and image.
        final ModelUsers modelUsers = getItem(position);
        ViewHolder viewHolder;

        // Inflation and lookups happen only for a fresh view; a recycled convertView already
        // carries its ViewHolder in its tag.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.rows_kullanici, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder)convertView.getTag();
        }
        if(modelUsers != null){

            // Unfollow is GONE and gives up its space, while follow is INVISIBLE and keeps its
            // space in the row; neither can be seen or tapped.
            viewHolder.unfollowButton.setVisibility(View.GONE);
            viewHolder.followButton.setVisibility(View.INVISIBLE);

            // Falls back to the username when the full name is null or empty, so a user with
            // fullname "" shows "abc" in both lines for username "abc".
            if (modelUsers.getFullname() != null && !modelUsers.getFullname().isEmpty())
                viewHolder.fullname.setText(modelUsers.getFullname());
            else
                viewHolder.fullname.setText(modelUsers.getUsername());

            // The handle line is prefixed, so username "abc" shows as "@abc".
            viewHolder.username.setText(String.format("@%s", modelUsers.getUsername()));

            // Only URLs starting with "https" are loaded; for anything else the pending request is
            // cancelled so an earlier load for this recycled view cannot land, and the image is
            // cleared.
            if(modelUsers.getProfilePic() != null && modelUsers.getProfilePic().startsWith("https"))
                Picasso.get().load(modelUsers.getProfilePic()).into(viewHolder.profilePic);
            else {
                Picasso.get().cancelRequest(viewHolder.profilePic);
                viewHolder.profilePic.setImageDrawable(null);
            }

            // The listener is replaced on every bind, so it always captures the user now shown in
            // this row.
            viewHolder.container.setOnClickListener(view -> {
                Uri uri = Uri.parse("http://instagram.com/_u/" + modelUsers.getUsername());
                Intent appIntent = new Intent(Intent.ACTION_VIEW, uri);

                // Restricting the intent to the app package makes startActivity throw
                // ActivityNotFoundException when the app is absent; the catch then opens the plain
                // profile URL without the "_u/" segment.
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
