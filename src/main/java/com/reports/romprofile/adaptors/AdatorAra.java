/*
 * Binds users into rows_kullanici rows for a result list, showing username, full name and profile
 * picture. The follow button is relabelled with the checkit_now string and shown, while unfollow
 * is hidden. No click listeners are attached here, and the row count comes from ArrayAdapter's own
 * list.
 */
package com.reports.romprofile.adaptors;

import android.content.Context;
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
public class AdatorAra extends ArrayAdapter<ModelUsers> {

    private final Context mContext;

    public AdatorAra(ArrayList<ModelUsers> usersArrayList, Context mContext) {
        super(mContext, R.layout.rows_kullanici, usersArrayList);
        this.mContext = mContext;

    }
    @NonNull
    @Override
    public View getView(final int position, View convertView, @NonNull ViewGroup parent) {

        // A null item skips binding, leaving a recycled view's old contents in place.
        final ModelUsers modelUsers = getItem(position);
        ViewHolder viewHolder;

        // Only a fresh view is inflated and given a ViewHolder in its tag; recycled views reuse
        // theirs.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.rows_kullanici, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder)convertView.getTag();
        }
        if(modelUsers != null){

            // The follow button only carries this label here; nothing in this adapter reacts to a
            // tap on it.
            viewHolder.followButton.setText(mContext.getResources().getString(R.string.checkit_now));
            viewHolder.followButton.setVisibility(View.VISIBLE);
            viewHolder.unfollowButton.setVisibility(View.GONE);

            viewHolder.username.setText(modelUsers.getUsername());
            viewHolder.fullname.setText(modelUsers.getFullname());

            // The picture is loaded for every item, with no URL check and no cancel-and-clear path
            // as in the other user adapters.
            Picasso.get().load(modelUsers.getProfilePic()).into(viewHolder.profilePic);

        }
        return convertView;
    }

    /**
     * Looks up each child view once per inflated row so rebinding a recycled view needs no
     * findViewById calls.
     */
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
