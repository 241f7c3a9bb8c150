/*
 * Shows a list of users either fully or masked, chosen on every bind by the stored premium flag.
 * Premium rows show the real name, handle and picture, and a tap opens the user's instagram.com
 * profile. Other rows show asterisks, a blurred picture and the follow button relabelled as an
 * open prompt, and a tap opens MainActivity's trial dialog with the dialogType given to the
 * constructor. The row count comes from ArrayAdapter itself, since getCount is not overridden.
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

import com.reports.romprofile.MainActivity;
import com.reports.romprofile.R;
import com.reports.romprofile.commons.CircularImageView;
import com.reports.romprofile.commons.PicassoBlurListener;
import com.reports.romprofile.commons.PreferencesValues;
import com.reports.romprofile.commons.StringValues;
import com.reports.romprofile.models.ModelUsers;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Objects;

@SuppressWarnings("unused")
public class AdaptorMozaikli extends ArrayAdapter<ModelUsers> {

    private final Context mContext;
    /**
     * Passed unchanged to hemenDeneDialogu when a masked row is tapped.
     */
    private String dialogType;

    public AdaptorMozaikli(ArrayList<ModelUsers> usersArrayList, Context mContext, String dialogType) {
        super(mContext, R.layout.rows_kullanici, usersArrayList);
        this.mContext = mContext;
        this.dialogType = dialogType;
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

            // All three extras are hidden first; only the masked branch shows the follow button
            // again, so a recycled row cannot keep it after the premium flag turns on.
            viewHolder.followButton.setVisibility(View.GONE);
            viewHolder.unfollowButton.setVisibility(View.GONE);
            viewHolder.progressBar.setVisibility(View.GONE);

            // Read on every bind, so a change to the premium flag shows up as rows are redrawn.
            if(PreferencesValues.getInstance(mContext).booleanCek(StringValues.prefPremium,false)){
                viewHolder.username.setText(modelUsers.getUsername());
                // An empty or null full name falls back to the username.
                if (modelUsers.getFullname() != null && !modelUsers.getFullname().isEmpty())
                    viewHolder.fullname.setText(modelUsers.getFullname());
                else
                    viewHolder.fullname.setText(modelUsers.getUsername());


                // Only "https" URLs are loaded; otherwise the pending load is cancelled and the
                // image cleared.
                if(modelUsers.getProfilePic() != null && modelUsers.getProfilePic().startsWith("https"))
                    Picasso.get().load(modelUsers.getProfilePic()).into(viewHolder.profilePic);
                else {
                    Picasso.get().cancelRequest(viewHolder.profilePic);
                    viewHolder.profilePic.setImageDrawable(null);
                }

                viewHolder.container.setOnClickListener(view -> {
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
            }else{
                // Masked rows never show the real name or handle.
                viewHolder.fullname.setText("********");
                viewHolder.username.setText("@********");
                viewHolder.followButton.setVisibility(View.VISIBLE);
                // The follow button acts as a label here; the row's container gets the click, not
                // the button.
                viewHolder.followButton.setText(mContext.getResources().getString(R.string.get_open));
                // Unlike the premium branch, the picture is loaded with no "https" check and
                // passed through PicassoBlurListener before display.
                Picasso.get().load(modelUsers.getProfilePic()).transform(new PicassoBlurListener(mContext, 25, 2)).into(viewHolder.profilePic);
                // Objects.requireNonNull throws NullPointerException for a null context, and the
                // cast throws ClassCastException unless the context is a MainActivity.
                viewHolder.container.setOnClickListener(view -> ((MainActivity) Objects.requireNonNull(mContext)).hemenDeneDialogu(dialogType));
            }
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
