/*
 * Feeds a RecyclerView with story avatars taken from a list of ModelStories, inflating a
 * caller-chosen layout for each item. Binding loads the profile picture when it is an http or
 * https URL and otherwise clears it. A tap checks two stored preference flags in order: while
 * analyzing is on it only shows a toast; otherwise a premium user gets HikayeActivity with the
 * story's ids and names as extras, and anyone else gets MainActivity's trial dialog for "stories".
 */
package com.reports.romprofile.adaptors;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.reports.romprofile.HikayeActivity;
import com.reports.romprofile.MainActivity;
import com.reports.romprofile.R;
import com.reports.romprofile.commons.PreferencesValues;
import com.reports.romprofile.commons.StringValues;
import com.reports.romprofile.models.ModelStories;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

@SuppressWarnings("unused")
public class AdaptorHikaye extends RecyclerView.Adapter<AdaptorHikaye.StoriesHolder>{
    /**
     * Held as an AppCompatActivity, but the non-premium tap casts it to MainActivity, so that path
     * throws ClassCastException for any other activity.
     */
    private final AppCompatActivity mContext;
    private final ArrayList<ModelStories> users;
    /**
     * Set by the caller; the layout must contain the linearLayout and story_image ids that
     * StoriesHolder looks up.
     */
    private final int layoutId;

    @SuppressLint("RecyclerView")
    @Override
    public void onBindViewHolder(@NonNull StoriesHolder storiesHolder, final int position) {

        // getProfile_pic() is dereferenced without a null check, so every story needs a non-null
        // picture string here.
        if(users.get(position).getProfile_pic().startsWith("http://") ||
                users.get(position).getProfile_pic().startsWith("https://")) {
            Picasso.get().load(users.get(position).getProfile_pic()).into(storiesHolder.storyImage);
        } else {
            // Cancelling stops an earlier load for this recycled holder from replacing the cleared
            // image.
            Picasso.get().cancelRequest(storiesHolder.storyImage);
            storiesHolder.storyImage.setImageDrawable(null);
        }

        storiesHolder.storyImage.setOnClickListener(view -> {

            // The analyzing flag is checked first, so while it is true neither the story screen
            // nor the trial dialog can open.
            if(PreferencesValues.getInstance(mContext).booleanCek(StringValues.prefAnalyzing,false)){
                Toast.makeText(mContext, mContext.getString(R.string.xupdating),Toast.LENGTH_LONG).show();

            }else{
                if(PreferencesValues.getInstance(mContext).booleanCek(StringValues.prefPremium,false)){
                    Intent intent = new Intent(mContext,HikayeActivity.class);
                    // The listener reads users at the bind-time position when tapped, which the
                    // RecyclerView lint suppression on this method allows.
                    intent.putExtra("contentUserId",users.get(position).getUserid());
                    intent.putExtra("contentUsername",users.get(position).getUsername());
                    intent.putExtra("contentFullname",users.get(position).getFullname());
                    intent.putExtra("contentProfile",users.get(position).getProfile_pic());
                    intent.putExtra("contentId",users.get(position).getStorie_pk());
                    // The new activity is started with FLAG_ACTIVITY_NEW_TASK.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);

                }else {
                    ((MainActivity)mContext).hemenDeneDialogu("stories");

                }
            }
        });
    }

    @NonNull
    @Override
    public StoriesHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(mContext).inflate(layoutId, viewGroup, false);
        return new StoriesHolder(view);
    }

    public AdaptorHikaye(AppCompatActivity mContext, ArrayList<ModelStories> users, int layoutId) {
        this.mContext = mContext;
        this.users = users;
        this.layoutId = layoutId;
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    static class StoriesHolder extends RecyclerView.ViewHolder {

        ImageView storyImage;
        LinearLayout linearLayout;
        StoriesHolder(View itemView) {
            super(itemView);
            linearLayout = itemView.findViewById(R.id.linearLayout);
            storyImage =  itemView.findViewById(R.id.story_image);
        }
    }
}
