/*
 * Full-screen pager that plays the story items of one account, identified by intent extras.
 * onCreate wires the views and an AdaptorViewPager over the fragments list, then getStoriesById
 * asks RestConnect for the items. The success callback parses them into modelStoriesArrList, and
 * initViews turns each into an image or video fragment appended to that list. notifyDataSetChanged
 * then makes the pager show them. An empty, unparsable or failed response shows a toast and closes
 * the screen.
 */
package com.reports.romprofile;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.reports.romprofile.adaptors.AdaptorViewPager;
import com.reports.romprofile.commons.CircularImageView;
import com.reports.romprofile.connectors.RestConnect;
import com.reports.romprofile.fragment.FragmentLoadHikayeResim;
import com.reports.romprofile.fragment.FragmentLoadHikayeVid;
import com.reports.romprofile.models.ModelStories;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HikayeActivity  extends AppCompatActivity {


    private ViewPager viewPager;
    private AdaptorViewPager fragmentAdapter;
    /**
     * Passed to the adapter in onCreate and filled later by initViews, with one fragment per entry
     * of modelStoriesArrList, in the same order.
     */
    private List<Fragment> fragments;
    private ProgressBar progressBar;
    private RestConnect restConnect;
    /**
     * Parsed story items; their count bounds the wraparound in viewPagerNext and viewPagerPrev.
     */
    private ArrayList<ModelStories> modelStoriesArrList;

    String contentUserId,contentFullname,contentUsername,contentProfile,contentId;

    FirebaseAnalytics firebaseAnalytics;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    @Override
    public void onResume() {
        super.onResume();
    }
    @Override
    public void onPause() {
        super.onPause();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before setContentView, because AppCompat rejects window features requested
        // after content is added.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hikaye);
        this.fragments = new ArrayList<>();
        restConnect = RestConnect.getInstance(HikayeActivity.this);
        firebaseAnalytics=FirebaseAnalytics.getInstance(this);
        modelStoriesArrList=new ArrayList<>();
        viewPager = findViewById(R.id.trayViewPager);
        progressBar = findViewById(R.id.trayProgress);
        TextView textViewUsername = findViewById(R.id.trayUsername);
        ImageView imageViewClose=findViewById(R.id.trayImgClose);
        CircularImageView circularImageViewProfile = findViewById(R.id.trayProfilePic);
        fragmentAdapter = new AdaptorViewPager(getSupportFragmentManager(), this.fragments);
        viewPager.setAdapter(fragmentAdapter);
        TabLayout tabLayout=findViewById(R.id.trayTabLayout);
        // With autoRefresh true, the tabs are rebuilt whenever the adapter reports a change, so
        // one tab per story appears after loading.
        tabLayout.setupWithViewPager(viewPager,true);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (getIntent()!=null){
            contentUserId=getIntent().getStringExtra("contentUserId");
            contentFullname=getIntent().getStringExtra("contentFullname");
            contentUsername=getIntent().getStringExtra("contentUsername");
            contentProfile=getIntent().getStringExtra("contentProfile");
            contentId=getIntent().getStringExtra("contentId");
            textViewUsername.setText(contentUsername);
            imageViewClose.setOnClickListener(view -> finish());
            // Only http or https URLs are loaded; any other value leaves the view's default image.
            if (contentProfile.startsWith("https://") || contentProfile.startsWith("http://")){
                Picasso.get().load(contentProfile).into(circularImageViewProfile);
            }
            // contentId, not contentUserId, selects the stories to load.
            getStoriesById(contentId);
        }else{
            Toast.makeText(this, getString(R.string.storieanalyze_nodata), Toast.LENGTH_LONG).show();
            finish();
        }
    }


    /**
     * Wraps past the end: with 3 stories, page 1 goes to 2 and page 2 goes back to 0.
     */
    public void viewPagerNext() {
        viewPager.setCurrentItem(viewPager.getCurrentItem() == modelStoriesArrList.size() - 1 ? 0 : viewPager.getCurrentItem() + 1);
    }

    public void viewPagerPrev() {
        // Wraps before the start: with 3 stories, page 0 becomes 3 - 1 = 2 and page 2 becomes 1.
        viewPager.setCurrentItem((viewPager.getCurrentItem() == 0 ? modelStoriesArrList.size() : viewPager.getCurrentItem()) - 1);
    }

    /**
     * Builds fragments in list order. A storie_type of "2" selects the video fragment with the
     * video URL; every other value selects the image fragment with the image URL.
     */
    private void initViews() {
        for (int i = 0; i < modelStoriesArrList.size(); i++) {
            if (modelStoriesArrList.get(i).getStorie_type().equals("2")) {
                Fragment fragment = new FragmentLoadHikayeVid();
                this.fragments.add(fragment);
                Bundle bundle = new Bundle();
                bundle.putString("url", modelStoriesArrList.get(i).getVideo());
                // first_video depends on item 0 only, so every video fragment gets true when the
                // first story is a video and false otherwise.
                if (modelStoriesArrList.get(0).getStorie_type().equals("2")) {
                    bundle.putBoolean("first_video", true);
                } else {
                    bundle.putBoolean("first_video", false);
                }
                fragment.setArguments(bundle);
            } else {
                Fragment fragment = new FragmentLoadHikayeResim();
                this.fragments.add(fragment);
                Bundle bundle = new Bundle();
                bundle.putString("url", modelStoriesArrList.get(i).getImage());
                fragment.setArguments(bundle);
            }
        }
    }


    private void getStoriesById(String id) {

        progressBar.setVisibility(View.VISIBLE);

        restConnect.inStoriesById(id, new RestConnect.ResponseHandler() {
            @Override
            public void OnSuccess(JSONObject response) {
                try {
                    // Expects data.reels_media[0].items; a missing key or an empty reels_media
                    // array throws JSONException, which is handled below.
                    JSONArray array=response.getJSONObject("data").getJSONArray("reels_media").getJSONObject(0).getJSONArray("items");
                    for (int i = 0; i < array.length(); i++) {
                        String video_url,typeName;
                        int duration;
                        ModelStories modelStories=new ModelStories();
                        typeName=array.getJSONObject(i).getString("__typename");
                        JSONObject object=array.getJSONObject(i);
                        // Only a __typename of GraphStoryVideo is treated as video, taking the
                        // first video_resources src and the video_duration. Every other type is
                        // stored as an image from display_url.
                        if (typeName.equals("GraphStoryVideo")){
                            JSONArray videoArray=object.getJSONArray("video_resources");
                            video_url=videoArray.getJSONObject(0).getString("src");
                            duration = array.getJSONObject(i).getInt("video_duration");
                            modelStories.setVideo(video_url);
                            modelStories.setStorie_type("2");
                            modelStories.setVideoTime(duration);
                        }else {
                            modelStories.setImage(array.getJSONObject(i).getString("display_url"));
                            modelStories.setStorie_type("1");
                        }
                        modelStoriesArrList.add(modelStories);
                    }
                    // Fragments are built only after all items have parsed; an empty items array
                    // closes the screen instead.
                    if (modelStoriesArrList.size()!=0){
                        initViews();
                        fragmentAdapter.notifyDataSetChanged();
                    }else {
                        Toast.makeText(HikayeActivity.this, getString(R.string.storieanalyze_nodata), Toast.LENGTH_LONG).show();
                        finish();
                    }
                    // Hidden on both branches, including after finish() was called.
                    progressBar.setVisibility(View.GONE);
                }catch (JSONException e){
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(HikayeActivity.this, getString(R.string.storie_load_error)+": "+e.getMessage(), Toast.LENGTH_LONG).show();
                    finish();
                }
            }

            @Override
            public void OnFailure(int statusCode, Throwable error, JSONObject jsonObject) {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(HikayeActivity.this, getString(R.string.storie_load_error)+": OnFailure", Toast.LENGTH_LONG).show();
                finish();
            }
        });
    }

}
