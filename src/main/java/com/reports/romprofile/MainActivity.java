/*
 * Runs the home screen of a follower-analysis app. It loads the signed-in account's profile and
 * story tray through RestConnect, pages the account's followers and followings into local SQLite
 * tables, and derives the dashboard counters from those tables. The analysis is one chain in which
 * each step starts the next: analizStartla, followersAnalizi, followingsAnalizi, earnedTakipciler,
 * the lost and visitor steps, and finally analizBitirVeIsle. The steps share mCountProgress, the
 * progress animation and the prefAnalyzing preference, which every list menu checks before it
 * opens a fragment. Subscriptions go through BillingHelper, whose callbacks set prefPremium; that
 * flag drives the badge, the blockers screen and the notification topic.
 */
package com.reports.romprofile;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.GravityCompat;
import androidx.core.widget.NestedScrollView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.reports.romprofile.adaptors.AdaptorHikaye;
import com.reports.romprofile.billinghelper.BillingEventListener;
import com.reports.romprofile.billinghelper.BillingHelper;
import com.reports.romprofile.billinghelper.enums.SkuType;
import com.reports.romprofile.billinghelper.models.PurchaseInfo;
import com.reports.romprofile.billinghelper.models.PurchaseResponse;
import com.reports.romprofile.billinghelper.models.PurchaseSkuInfo;
import com.reports.romprofile.commons.CircularImageView;
import com.reports.romprofile.commons.PreferencesValues;
import com.reports.romprofile.commons.ProgressAnim;
import com.reports.romprofile.commons.ProgressAnimText;
import com.reports.romprofile.commons.StringValues;
import com.reports.romprofile.connectors.RestConnect;
import com.reports.romprofile.fragment.FragmentBakanlar;
import com.reports.romprofile.fragment.FragmentBirakanlar;
import com.reports.romprofile.fragment.FragmentEngel;
import com.reports.romprofile.fragment.FragmentEngelBlur;
import com.reports.romprofile.fragment.FragmentKarsilik;
import com.reports.romprofile.fragment.FragmentMagaza;
import com.reports.romprofile.fragment.FragmentTakipEtmeyen;
import com.reports.romprofile.fragment.FragmentYeniBirakan;
import com.reports.romprofile.fragment.FragmentYeniEden;
import com.reports.romprofile.models.ModelStories;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is both the ProgressAnim listener and the BillingHelper event listener. Its
 * onAnimationEnd does nothing, and purchase results arrive in the overrides at the bottom of the
 * class.
 */
public class MainActivity extends AppCompatActivity implements ProgressAnim.IProgressBarAnimation, BillingEventListener {

    private DrawerLayout mDrawerlayout;
    private FrameLayout mFrameLayout;
    private NestedScrollView scrollNestedView;
    private ImageView menuView;
    private TextView mTopUsername;
    private TextView mTopFullname;
    private TextView mTopPosts;
    private TextView mTopFollowers;
    private TextView mTopFollowings;
    private CircularImageView topProfilePic;
    private CircularImageView circularImageView;
    private ImageView imageView;
    /**
     * onCreate builds this handler on the main thread, so every postDelayed step of the analysis
     * chain runs on the main looper. The runOnUiThread wrappers inside those posts therefore run
     * their code at once rather than queuing it again.
     */
    private Handler mHandler;
    private ProgressAnimText mAnimTextProgress;
    /**
     * analizStartla replaces this animation and each chain step replaces it again.
     * analizBitirVeIsle and analizSorunu cancel it, so they rely on analizStartla having created
     * one.
     */
    private ProgressAnim mAnimProgress;
    /**
     * Running total of items handled in the current analysis: follower and following page entries
     * plus the rows found by the earned and lost steps. analizStartla resets it to 0, and it is
     * the numerator of every percentage passed to ProgressAnim.
     */
    private int mCountProgress;
    /**
     * Wraps modelStoriesArrayList. aktifOlanHikayeler fills that list in place and then notifies
     * this adapter.
     */
    AdaptorHikaye storiesAdapter;
    private ArrayList<ModelStories> modelStoriesArrayList;
    private RestConnect restConnect;
    FirebaseAnalytics firebaseAnalytics;
    /**
     * onCreate builds it and the subscription dialogs use it. Its events come back through the
     * BillingEventListener methods of this class.
     */
    private BillingHelper billingHelper;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mHandler = new Handler();
        restConnect = RestConnect.getInstance(MainActivity.this);
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // FLAG_SECURE keeps this window out of screenshots and shows it blank in the recent-apps
        // list.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);

        // Each product id is the package name plus a suffix from StringValues. fiyatCek and
        // hemenDeneDialogu build the same ids the same way, so all three places must change
        // together.
        List<String> subscriptionIds = new ArrayList<>();
        subscriptionIds.add(getPackageName()+ StringValues.prefWeekSku);
        subscriptionIds.add(getPackageName()+ StringValues.prefMonthly);
        subscriptionIds.add(getPackageName()+ StringValues.pref3MouthsSku);

        // Only subscription ids are registered; the consumable and non-consumable lists are passed
        // as null. The builder chain ends in connect(), and the helper is kept in a field for
        // later subscribe calls.
        billingHelper = new BillingHelper(this, StringValues.prefBillingRsa)
                .setConsumableIds(null)
                .setNonConsumableIds(null)
                .setSubscriptionIds(subscriptionIds)
                .autoAcknowledge()
                .autoConsume()
                .enableLogging()
                .connect();

        // Registers this activity for the billing callbacks implemented at the bottom of the
        // class.
        billingHelper.setBillingEventListener(this);

        mFrameLayout = findViewById(R.id.frame_main);
        mDrawerlayout = findViewById(R.id.drawerLayout);
        imageView = findViewById(R.id.premiumBandView);
        menuView = findViewById(R.id.leftMenuView);
        mAnimTextProgress = findViewById(R.id.textProgressView);
        scrollNestedView = findViewById(R.id.nestedScrollView);
        circularImageView = findViewById(R.id.profilePicAlphaView);

        // Premium users are unsubscribed from the push topic and all others are subscribed. The
        // device language picks the topic: "tr" gets the TR topic and any other language gets the
        // EN one. The billing callbacks repeat the same switch whenever the premium state changes.
        if (PreferencesValues.getInstance(MainActivity.this).booleanCek(StringValues.prefPremium,false)){
            if (Locale.getDefault().getLanguage().equals("tr"))
                FirebaseMessaging.getInstance().unsubscribeFromTopic(StringValues.prefBildirimTR);
            else FirebaseMessaging.getInstance().unsubscribeFromTopic(StringValues.prefBildirimEN);
        }else {
            if (Locale.getDefault().getLanguage().equals("tr"))
                FirebaseMessaging.getInstance().subscribeToTopic(StringValues.prefBildirimTR);
            else FirebaseMessaging.getInstance().subscribeToTopic(StringValues.prefBildirimEN);
        }

        modelStoriesArrayList = new ArrayList<>();
        // The list is empty here and grows only when the story request answers.
        storiesAdapter = new AdaptorHikaye(this, modelStoriesArrayList, R.layout.rows_hikaye_kullanici);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(MainActivity.this, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // RecycOverYap adds a 20-pixel gap to the right of every story item.
        recyclerView.addItemDecoration(new RecycOverYap());
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(storiesAdapter);

        mTopUsername = findViewById(R.id.usernameView);
        mTopFullname = findViewById(R.id.fullnameView);
        mTopPosts = findViewById(R.id.mediaCountView);
        mTopFollowers = findViewById(R.id.followersCountView);
        mTopFollowings = findViewById(R.id.followingsCountView);
        topProfilePic = findViewById(R.id.profilePicView);

        // Shows the picture stored by an earlier session at once; the userKontrolu answer later
        // reloads it from the network.
        if (!(PreferencesValues.getInstance(MainActivity.this).stringCek(StringValues.prefProfilePic).isEmpty()))
            Picasso.get().load(PreferencesValues.getInstance(MainActivity.this).stringCek(StringValues.prefProfilePic)).into(topProfilePic);

        // Runs once, guarded by prefEmployeSets. It picks two random numbers and stores them.
        // prefEmployeSizes lands in 1..7, because nextInt(7) gives 0..6 plus 1. prefEngelSizes
        // lands in 2..12, because nextInt(11) gives 0..10 plus 2. setCountsToUi shows the stored
        // prefEngelSizes as the blockers count whenever the blockers table has no rows for the
        // account.
        if (!PreferencesValues.getInstance(MainActivity.this).booleanCek(StringValues.prefEmployeSets,false)){
            int intRandomEmploye = new Random().nextInt(7) + 1;
            int intRandomEngel = new Random().nextInt(11) + 2;
            PreferencesValues.getInstance(MainActivity.this).booleanEkle(StringValues.prefEmployeSets,true);
            PreferencesValues.getInstance(MainActivity.this).integerEkle(StringValues.prefEmployeSizes,intRandomEmploye);
            PreferencesValues.getInstance(MainActivity.this).integerEkle(StringValues.prefEngelSizes,intRandomEngel);
        }

        // The click handlers and the drawer are wired first. userKontrolu and aktifOlanHikayeler
        // then start network requests whose answers arrive later. analizZamanKontrolu may schedule
        // an analysis 500 ms ahead, after every view it touches is already bound above.
        menulerinClickleri();
        drawerMenuClickleri();
        userKontrolu();
        aktifOlanHikayeler();
        analizZamanKontrolu();

        // The premium band and the border colour are set from the stored flag.
        // onProductsPurchased, onPurchaseConsumed and onBillingError change them later without a
        // restart.
        if (PreferencesValues.getInstance(MainActivity.this).booleanCek(StringValues.prefPremium,false)) {
            imageView.setVisibility(View.VISIBLE);
            topProfilePic.setBorderColor(getResources().getColor(R.color.colorPremium,null));
        }else {
            imageView.setVisibility(View.GONE);
            topProfilePic.setBorderColor(getResources().getColor(R.color.colorItemLight,null));
        }
    }

    /**
     * Fills the horizontal story list from the "tray" array of the answer. Each entry gives the
     * story id, and its "user" object gives pk, username, full_name and profile_pic_url, which are
     * copied into a ModelStories and appended to the shared list.
     */
    private void aktifOlanHikayeler() {
        RelativeLayout relativeLayout = findViewById(R.id.secretSotryLayout);
        ProgressBar mProgressBar = findViewById(R.id.recyclerProgress);
        RecyclerView mRecyclerView = findViewById(R.id.recyclerView);
        restConnect.inStories(new RestConnect.ResponseHandler() {
            @SuppressLint("NotifyDataSetChanged")
            @Override
            public void OnSuccess(JSONObject jsonObject) {
                // If a field is missing partway through the array, the JSONException hides the
                // section. Entries parsed before the bad one stay in the list, and
                // notifyDataSetChanged still runs below.
                try {
                    JSONArray jsonArray = jsonObject.getJSONArray("tray");
                    for (int i = 0; i < jsonArray.length(); i++) {

                        ModelStories modelStories = new ModelStories();
                        String idStorie = jsonArray.getJSONObject(i).getString("id");
                        JSONObject userObject = jsonArray.getJSONObject(i).getJSONObject("user");
                        String userIdL = userObject.getString("pk");
                        String usernameL = userObject.getString("username");
                        String fullnameL = userObject.getString("full_name");
                        String prPicL = userObject.getString("profile_pic_url");
                        modelStories.setUserid(userIdL);
                        modelStories.setUsername(usernameL);
                        modelStories.setFullname(fullnameL);
                        modelStories.setProfile_pic(prPicL);
                        modelStories.setStorie_pk(idStorie);

                        modelStoriesArrayList.add(modelStories);
                    }
                } catch (JSONException e) {
                    mRecyclerView.setVisibility(View.GONE);
                    mProgressBar.setVisibility(View.GONE);
                    relativeLayout.setVisibility(View.GONE);
                }

                // An empty tray hides the list, the spinner and the surrounding section. A
                // non-empty tray hides only the spinner.
                storiesAdapter.notifyDataSetChanged();
                if (modelStoriesArrayList.size() == 0) {
                    mRecyclerView.setVisibility(View.GONE);
                    mProgressBar.setVisibility(View.GONE);
                    relativeLayout.setVisibility(View.GONE);
                } else mProgressBar.setVisibility(View.GONE);
            }

            @Override
            public void OnFailure(int statusCode, Throwable throwable, JSONObject jsonObject) {
                // On a failed request the whole story section is hidden and the no-data toast is
                // shown.
                mRecyclerView.setVisibility(View.GONE);
                mProgressBar.setVisibility(View.GONE);
                relativeLayout.setVisibility(View.GONE);
                Toast.makeText(MainActivity.this, getString(R.string.storieanalyze_nodata), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Last step of the analysis chain, reached from karsiliklilardanEkle. It stops the progress
     * display, refreshes the counters, and writes the run's results to the account's row in the
     * accounts table. It then clears the analyzing flag and records the reload time.
     */
    private void analizBitirVeIsle(){
        mAnimTextProgress.setVisibility(View.GONE);
        circularImageView.setVisibility(View.GONE);
        mAnimProgress.cancel();

        runOnUiThread(()->{
            setCountsToUi();
            String now = String.valueOf(System.currentTimeMillis());
            // Every run that gets here has passed the end of followingsAnalizi, which sets
            // prefFirstLoadTime to false, so first_load is written as the text "false".
            String firstLoad = String.valueOf(PreferencesValues.getInstance(MainActivity.this).booleanCek(StringValues.prefFirstLoadTime,true));

            // last_reload holds milliseconds since the epoch as text. Almost the same moment goes
            // to prefLastReloadTime below, which is the value analizZamanKontrolu reads on the
            // next start.
            RomApp.mSqlite.execSQL("UPDATE accounts SET first_load='"+ firstLoad + "' WHERE user_id = " + PreferencesValues.getInstance(this).stringCek(StringValues.prefUserId));
            RomApp.mSqlite.execSQL("UPDATE accounts SET last_reload='"+ now + "' WHERE user_id = " + PreferencesValues.getInstance(this).stringCek(StringValues.prefUserId));
            // The username, fullname and profile picture copied here are the values userKontrolu
            // stored in preferences.
            RomApp.mSqlite.execSQL("UPDATE accounts SET username=? WHERE user_id = " + PreferencesValues.getInstance(this).stringCek(StringValues.prefUserId), new Object[]{PreferencesValues.getInstance(this).stringCek(StringValues.prefUsername)});
            RomApp.mSqlite.execSQL("UPDATE accounts SET fullname=? WHERE user_id = " + PreferencesValues.getInstance(this).stringCek(StringValues.prefUserId), new Object[]{PreferencesValues.getInstance(this).stringCek(StringValues.prefFullName)});
            RomApp.mSqlite.execSQL("UPDATE accounts SET profile_pic=? WHERE user_id = " + PreferencesValues.getInstance(this).stringCek(StringValues.prefUserId), new Object[]{PreferencesValues.getInstance(this).stringCek(StringValues.prefProfilePic)});
            // Clearing prefAnalyzing re-enables the menu entries that refuse to open while an
            // analysis runs.
            PreferencesValues.getInstance(this).booleanEkle(StringValues.prefAnalyzing,false);
            PreferencesValues.getInstance(this).longEkle(StringValues.prefLastReloadTime,System.currentTimeMillis());
        });
    }

    /**
     * Decides at start-up whether to run a new analysis; a run is posted 500 ms later. It runs
     * when no reload time is stored (0), when more than 6 whole hours have passed, or when
     * prefShouldReload holds the text "true". toHours truncates, so 6 h 59 min gives 6 and does
     * not count; 7 h 1 min gives 7 and does.
     */
    private void analizZamanKontrolu(){
        long elapsedMillis = System.currentTimeMillis() - PreferencesValues.getInstance(MainActivity.this).longCek(StringValues.prefLastReloadTime);
        long elapsedHours = TimeUnit.MILLISECONDS.toHours(elapsedMillis);
        if (PreferencesValues.getInstance(MainActivity.this).longCek(StringValues.prefLastReloadTime) != 0){
            if (elapsedHours > 6){
                mHandler.postDelayed(()-> runOnUiThread(this::analizStartla), 500);
            }else if (PreferencesValues.getInstance(MainActivity.this).stringCek(StringValues.prefShouldReload).equals("true")){
                mHandler.postDelayed(()-> runOnUiThread(this::analizStartla), 500);
            }
        }else mHandler.postDelayed(()-> runOnUiThread(this::analizStartla), 500);
    }

    /**
     * Fetches the profile for the stored user id. It fills the header counters and names, saves
     * them to preferences, and copies them into the accounts row.
     */
    public void userKontrolu() {
        restConnect.initializeUserInfo(PreferencesValues.getInstance(MainActivity.this).stringCek(StringValues.prefUserId), new RestConnect.ResponseHandler() {
            @Override
            public void OnSuccess(JSONObject jsonObject) {
                try {
                    JSONObject userObject = jsonObject.getJSONObject("user");
                    String username = userObject.getString("username");
                    String fullname = userObject.getString("full_name");
                    String prPic = userObject.getString("profile_pic_url");
                    int mediaCount = userObject.getInt("media_count");
                    int followingCount = userObject.getInt("following_count");
                    int followerCount = userObject.getInt("follower_count");

                    // The header counts pass through RomApp.countToPretty before they are shown.
                    mTopPosts.setText(RomApp.countToPretty(mediaCount));
                    mTopFollowers.setText(RomApp.countToPretty(followerCount));
                    mTopFollowings.setText(RomApp.countToPretty(followingCount));
                    // Only an https URL is loaded into the header. Any other value leaves the
                    // current picture on screen, but the value is still stored below.
                    if (prPic.startsWith("https://")){
                        Picasso.get().load(prPic).into(topProfilePic);
                    }
                    // An empty full name falls back to the username, so the line is never left
                    // blank when a username exists.
                    if (!(fullname.isEmpty())) mTopFullname.setText(fullname);
                    else mTopFullname.setText(username);

                    mTopUsername.setText(String.format("@%s", username));

                    // The three counts stored here form the progress total in followersAnalizi and
                    // followingsAnalizi: followers + followings + media count. An analysis that
                    // starts before this answer arrives sees the earlier stored values.
                    PreferencesValues.getInstance(MainActivity.this).stringEkle(StringValues.prefUsername, username);
                    PreferencesValues.getInstance(MainActivity.this).stringEkle(StringValues.prefFullName, fullname);
                    PreferencesValues.getInstance(MainActivity.this).stringEkle(StringValues.prefProfilePic, prPic);
                    PreferencesValues.getInstance(MainActivity.this).integerEkle(StringValues.prefMedCount, mediaCount);
                    PreferencesValues.getInstance(MainActivity.this).integerEkle(StringValues.prefFollowingsCount, followingCount);
                    PreferencesValues.getInstance(MainActivity.this).integerEkle(StringValues.prefFollowersCount, followerCount);

                    RomApp.mSqlite.execSQL("UPDATE accounts SET username = ? WHERE user_id='" + PreferencesValues.getInstance(MainActivity.this).stringCek(StringValues.prefUserId) + "'", new Object[]{username});
                    RomApp.mSqlite.execSQL("UPDATE accounts SET fullname = ? WHERE user_id='" + PreferencesValues.getInstance(MainActivity.this).stringCek(StringValues.prefUserId) + "'", new Object[]{fullname});
                    RomApp.mSqlite.execSQL("UPDATE accounts SET profile_pic = ? WHERE user_id='" + PreferencesValues.getInstance(MainActivity.this).stringCek(StringValues.prefUserId) + "'", new Object[]{prPic});

                } catch (JSONException e) {
                    // A malformed profile answer is only logged, and the header keeps whatever it
                    // showed before.
                    e.printStackTrace();
                }
            }

            @Override
            public void OnFailure(int statusCode, Throwable throwable, JSONObject jsonObject) {
                // No answer (no network) or a fault of the service says nothing of the session: the account stays.
                if (statusCode == 0 || statusCode >= 500) return;
                // Any status from 1 to 499 is treated as a lost session. The toast shows the
                // message with the raw JSON appended, and hesabiTamamenSil then wipes the account
                // locally.
                Toast.makeText(MainActivity.this, getString(R.string.gosign_again) +  jsonObject, Toast.LENGTH_LONG).show();
                hesabiTamamenSil("exception");
            }
        });
    }

    /**
     * The drawer's name line is read from preferences once, when the activity is created. It shows
     * the values saved by an earlier userKontrolu answer, or empty text if none has been stored
     * yet, and this answer's later update does not refresh it.
     */
    private void drawerMenuClickleri() {
        DrawerLayout drawerLayout = findViewById(R.id.drawerLayout);
        // No toolbar is passed. The onDrawerOpened override only calls through to the toggle.
        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, null, R.string.app_name, R.string.app_name) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };
        drawerLayout.addDrawerListener(actionBarDrawerToggle);
        actionBarDrawerToggle.syncState();
        String username = PreferencesValues.getInstance(MainActivity.this).stringCek(StringValues.prefUsername);
        String fullname = PreferencesValues.getInstance(MainActivity.this).stringCek(StringValues.prefFullName);
        TextView drawerUser = findViewById(R.id.drawerUsername);
        if (fullname.isEmpty()) drawerUser.setText(username);
        else drawerUser.setText(fullname);
    }

    /**
     * Each list entry refuses to open while prefAnalyzing is true and shows the xupdating toast
     * instead, because an analysis deletes and refills the followers and followings tables while
     * it runs.
     */
    private void menulerinClickleri(){

        findViewById(R.id.newFollowers).setOnClickListener((v)->{
            if (!PreferencesValues.getInstance(MainActivity.this).booleanCek(StringValues.prefAnalyzing,false)) {
                fragiAc(new FragmentYeniEden());
            }else Toast.makeText(this, getString(R.string.xupdating), Toast.LENGTH_LONG).show();
        });
        findViewById(R.id.mutualFollowers).setOnClickListener((v)->{
            if (!PreferencesValues.getInstance(MainActivity.this).booleanCek(StringValues.prefAnalyzing,false)) {
                fragiAc(new FragmentKarsilik());
            }else Toast.makeText(this, getString(R.string.xupdating), Toast.LENGTH_LONG).show();
        });
        findViewById(R.id.blockers).setOnClickListener((v)->{
            if (!PreferencesValues.getInstance(MainActivity.this).booleanCek(StringValues.prefAnalyzing,false)) {
                // Premium users get FragmentEngel and all others get FragmentEngelBlur; both open
                // through fragiAc like the other lists.
                fragiAc((PreferencesValues.getInstance(MainActivity.this).booleanCek(StringValues.prefPremium,false)) ? new FragmentEngel() : new FragmentEngelBlur());
            }else Toast.makeText(this, getString(R.string.xupdating), Toast.LENGTH_LONG).show();
        });
        findViewById(R.id.stalkersLPyt).setOnClickListener((v)->{
            if (!PreferencesValues.getInstance(MainActivity.this).booleanCek(StringValues.prefAnalyzing,false)) {
                fragiAc(new FragmentBakanlar());
            }else Toast.makeText(this, getString(R.string.xupdating), Toast.LENGTH_LONG).show();
        });
        findViewById(R.id.unFollowers).setOnClickListener((v)->{
            if (!PreferencesValues.getInstance(MainActivity.this).booleanCek(StringValues.prefAnalyzing,false)) {
                fragiAc(new FragmentBirakanlar());
            }else Toast.makeText(this, getString(R.string.xupdating), Toast.LENGTH_LONG).show();
        });
        findViewById(R.id.fanFollowers).setOnClickListener((v)->{
            if (!PreferencesValues.getInstance(MainActivity.this).booleanCek(StringValues.prefAnalyzing,false)) {
                fragiAc(new FragmentTakipEtmeyen());
            }else Toast.makeText(this, getString(R.string.xupdating), Toast.LENGTH_LONG).show();
        });
        findViewById(R.id.lostFollowers).setOnClickListener((v)->{
            if (!PreferencesValues.getInstance(MainActivity.this).booleanCek(StringValues.prefAnalyzing,false)) {
                fragiAc(new FragmentYeniBirakan());
            }else Toast.makeText(this, getString(R.string.xupdating), Toast.LENGTH_LONG).show();
        });
        // The menu icon is not guarded by the analyzing flag; it only opens the drawer.
        menuView.setOnClickListener((v)->{
            mDrawerlayout.openDrawer(GravityCompat.START);
        });

        // When the user is already premium this only shows a toast; otherwise it opens the store
        // fragment. The drawer closes only when no analysis is running.
        findViewById(R.id.drawerSubscription).setOnClickListener((v)->{
            if (!PreferencesValues.getInstance(MainActivity.this).booleanCek(StringValues.prefAnalyzing,false)) {
                if (PreferencesValues.getInstance(MainActivity.this).booleanCek(StringValues.prefPremium, false)) {
                    Toast.makeText(this, getString(R.string.premium_activited), Toast.LENGTH_LONG).show();
                }else satisiAc();
                mDrawerlayout.closeDrawers();
            }else Toast.makeText(this, getString(R.string.xupdating), Toast.LENGTH_LONG).show();
        });

        // Restore asks the billing helper nothing. It shows a toast based on the stored
        // prefPremium flag.
        findViewById(R.id.drawerRestore).setOnClickListener((v)->{
            if (!PreferencesValues.getInstance(MainActivity.this).booleanCek(StringValues.prefAnalyzing,false)) {
                Toast.makeText(this, (PreferencesValues.getInstance(MainActivity.this).booleanCek(StringValues.prefPremium, false)) ? getString(R.string.is_restored) : getString(R.string.is_not_restored), Toast.LENGTH_LONG).show();
                mDrawerlayout.closeDrawers();
            }else Toast.makeText(this, getString(R.string.xupdating), Toast.LENGTH_LONG).show();
        });
        // Logout works even during an analysis. The confirmation cannot be cancelled by tapping
        // outside, and only the positive button reaches hesabiTamamenSil("byuser"). The drawer
        // closes behind the dialog right away.
        findViewById(R.id.drawerLogout).setOnClickListener((v)->{
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.app_name))
                    .setMessage(getString(R.string.logout_info))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.xlogout), (dialog, which) -> hesabiTamamenSil("byuser"))
                    .setNegativeButton(getString(R.string.cancelss), (dialog, which) -> dialog.dismiss())
                    .show();
            mDrawerlayout.closeDrawers();
        });

        findViewById(R.id.drawerRate).setOnClickListener((v)->{
            oyVerDialogu();
            mDrawerlayout.closeDrawers();
        });
        findViewById(R.id.drawerContact).setOnClickListener((v)->{
            if (!PreferencesValues.getInstance(MainActivity.this).booleanCek(StringValues.prefAnalyzing,false)) {
                // Prepares a mailto intent to the contact address, with the app name as subject
                // and the device model and Android release in the body, and offers it through a
                // chooser.
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", getString(R.string.contact_mail), null));
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                intent.putExtra(Intent.EXTRA_TEXT, "Device Model: " + Build.MODEL + "\n" + "Android Version: " + Build.VERSION.RELEASE + "\n");
                startActivity(Intent.createChooser(intent, "Email: "));
                mDrawerlayout.closeDrawers();
            }else Toast.makeText(this, getString(R.string.xupdating), Toast.LENGTH_LONG).show();
        });
        findViewById(R.id.drawerPrivacyPolicy).setOnClickListener((v)->{
            // The privacy-policy and terms entries hand a string resource to
            // RomApp.setDialogWithUrl and close the drawer.
            RomApp.setDialogWithUrl(MainActivity.this, getString(R.string.privacy_policy));
            mDrawerlayout.closeDrawers();
        });
        findViewById(R.id.drawerTermsOfUsage).setOnClickListener((v)->{
            RomApp.setDialogWithUrl(MainActivity.this, getString(R.string.terms_of_usage));
            mDrawerlayout.closeDrawers();
        });
        findViewById(R.id.drawerClose).setOnClickListener((v)->{
            mDrawerlayout.closeDrawers();
        });
    }

    /**
     * Recounts every dashboard figure from SQLite for the stored user id. Fans are followers whose
     * username is not among the followings; the unfollow count is followings whose username is not
     * among the followers; mutual is the username join of both. For example, followers {a,b,c} and
     * followings {b,c,d} give fans 1, unfollow 1 and mutual 2. New and lost come from lost_earned
     * by type, and blockers and visitors count their own tables.
     */
    private void setCountsToUi(){

        runOnUiThread(()->{
            Cursor cursorFollowers = RomApp.mSqlite.rawQuery("SELECT * FROM followers WHERE owner_id='"+PreferencesValues.getInstance(MainActivity.this).stringCek(StringValues.prefUserId)+"' AND username NOT IN(SELECT username FROM followings WHERE owner_id='"+PreferencesValues.getInstance(MainActivity.this).stringCek(StringValues.prefUserId)+"' AND username IS NOT NULL) ",null);
            Cursor cursorFollowings = RomApp.mSqlite.rawQuery("SELECT * FROM followings WHERE owner_id='"+PreferencesValues.getInstance(MainActivity.this).stringCek(StringValues.prefUserId)+"' AND username NOT IN(SELECT username FROM followers WHERE owner_id='"+PreferencesValues.getInstance(MainActivity.this).stringCek(StringValues.prefUserId)+"' AND username IS NOT NULL) ",null);
            Cursor cursorMutual = RomApp.mSqlite.rawQuery("SELECT * FROM followings INNER JOIN followers ON followings.username = followers.username WHERE followings.owner_id="+PreferencesValues.getInstance(MainActivity.this).stringCek(StringValues.prefUserId)+" AND followers.owner_id="+PreferencesValues.getInstance(MainActivity.this).stringCek(StringValues.prefUserId)+" ",null);
            Cursor cursorNew = RomApp.mSqlite.rawQuery("SELECT * FROM lost_earned WHERE owner_id='"+PreferencesValues.getInstance(MainActivity.this).stringCek(StringValues.prefUserId)+"' AND type='newFollowers'",null);
            Cursor cursorLost = RomApp.mSqlite.rawQuery("SELECT * FROM lost_earned WHERE owner_id='"+PreferencesValues.getInstance(MainActivity.this).stringCek(StringValues.prefUserId)+"' AND type='lostFollower'",null);
            Cursor cursorEngel = RomApp.mSqlite.rawQuery("SELECT * FROM blockers WHERE owner_id='"+PreferencesValues.getInstance(MainActivity.this).stringCek(StringValues.prefUserId)+"'",null);
            Cursor cursorBakan = RomApp.mSqlite.rawQuery("SELECT * FROM visitors WHERE owner_id='"+PreferencesValues.getInstance(MainActivity.this).stringCek(StringValues.prefUserId)+"'",null);

            TextView lostCount = findViewById(R.id.lostCount);
            TextView fansCount = findViewById(R.id.fansCount);
            TextView newCount = findViewById(R.id.newCount);
            TextView bakanCount = findViewById(R.id.stalkCount);
            TextView engelCount = findViewById(R.id.engelCount);
            TextView mutualCount = findViewById(R.id.mutualCount);
            TextView unFollowerCount = findViewById(R.id.unfollowCount);

            fansCount.setText(RomApp.countToPretty(cursorFollowers.getCount()));
            lostCount.setText(RomApp.countToPretty(cursorLost.getCount()));
            mutualCount.setText(RomApp.countToPretty(cursorMutual.getCount()));
            newCount.setText(RomApp.countToPretty(cursorNew.getCount()));
            unFollowerCount.setText(RomApp.countToPretty(cursorFollowings.getCount()));
            bakanCount.setText(RomApp.countToPretty(cursorBakan.getCount()));
            // If the blockers table has no rows for the account, the count shown is the
            // prefEngelSizes number picked once in onCreate, printed without countToPretty.
            engelCount.setText((cursorEngel.getCount() == 0) ? String.valueOf(PreferencesValues.getInstance(MainActivity.this).integerCek(StringValues.prefEngelSizes)) : RomApp.countToPretty(cursorEngel.getCount()));
            // Every cursor is closed once its count has been read, since nothing else reads their
            // rows.
            cursorFollowers.close(); cursorFollowings.close(); cursorMutual.close(); cursorNew.close();
            cursorLost.close(); cursorEngel.close(); cursorBakan.close();
        });
    }

    /**
     * Shows the rating dialog. Its button opens the store page for this package and closes the
     * dialog, and the close icon only closes it.
     */
    public void oyVerDialogu(){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this, R.style.RoundDialog);
        final View dialogView = getLayoutInflater().inflate(R.layout.dialog_oyver,null);
        alertDialogBuilder.setView(dialogView);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

        Button oyVerBtn = dialogView.findViewById(R.id.btnRateUs);
        ImageView imageClose = dialogView.findViewById(R.id.rateClose);

        oyVerBtn.setOnClickListener((v)->{
            // The market: URI needs a store app to handle it. If none does,
            // ActivityNotFoundException falls back to the web page for the same package id.
            Uri uri = Uri.parse("market://details?id=" + getPackageName());
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            try {
                startActivity(goToMarket);
            } catch (ActivityNotFoundException e) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
            }
            alertDialog.dismiss();
        });

        imageClose.setOnClickListener((v)-> alertDialog.dismiss());
    }

    public void satisiAc(){
        fragiAc(new FragmentMagaza());
    }

    /**
     * fragiKapat always runs first, which also refreshes the counters. A null fragment therefore
     * just returns to the dashboard.
     */
    public void fragiAc(Fragment fragment) {
        fragiKapat();
        if (fragment !=null) {
            // commit() schedules the replace, while the container is shown and the dashboard
            // scroll view hidden straight away.
            getSupportFragmentManager().beginTransaction().replace(R.id.frame_main, fragment).commit();
            mFrameLayout.setVisibility(View.VISIBLE);
            scrollNestedView.setVisibility(View.GONE);
        }
    }

    /**
     * Returns to the dashboard and recounts. The container's child views are cleared directly
     * rather than through a fragment transaction, and the container is hidden.
     */
    public void fragiKapat() {
        setCountsToUi();
        mFrameLayout.removeAllViews();
        mFrameLayout.setVisibility(View.GONE);
        scrollNestedView.setVisibility(View.VISIBLE);
    }

    /**
     * Starts the subscription flow for the given product id with this activity as host. The
     * outcome arrives through the billing callbacks below.
     */
    public void abonelikBaslatma(String sku){
        billingHelper.subscribe(this, sku);
    }

    /**
     * Called from onResume, so the counters are rebuilt each time the activity returns to the
     * foreground.
     */
    private void refreshCounts() {
        setCountsToUi();
    }

    @Override
    public void onBackPressed(){
        // Back closes an open drawer first, then an open fragment view, and only leaves the
        // activity from the bare dashboard.
        if (mDrawerlayout.isDrawerOpen(GravityCompat.START)){
            mDrawerlayout.closeDrawers();
        }else if (mFrameLayout.getVisibility()  == View.VISIBLE) fragiKapat();
        else super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Ends a failed analysis. It stops the progress display, clears prefAnalyzing, and shows a
     * dialog chosen by substrings of the error text. "challenge_required" and
     * "checkpoint_required" give the same dialog that cannot be cancelled and offers login. "rate
     * limited" and "before you try again" give a dismissible notice. Any other non-empty text is
     * shown as it is, with a login button. A null or empty error gives the update-error dialog
     * with a retry button.
     */
    public void analizSorunu(String error){
        mAnimTextProgress.setVisibility(View.GONE);
        circularImageView.setVisibility(View.GONE);
        mAnimProgress.cancel();
        PreferencesValues.getInstance(MainActivity.this).booleanEkle(StringValues.prefAnalyzing,false);
        AlertDialog.Builder dialogBuilder;
        String positiveBtn;
        DialogInterface.OnClickListener clickListener;
        if (error != null && !error.isEmpty()){
            if (error.contains("challenge_required")) {
                dialogBuilder = new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.app_name))
                        .setMessage(getString(R.string.challenge_required))
                        .setCancelable(false);
                positiveBtn = getString(R.string.login_in);
                clickListener = (dialog, which) -> {
                    // Login clears the accounts row for this user and all preferences, then opens
                    // WebViewActivity and finishes this screen.
                    RomApp.mSqlite.execSQL("DELETE FROM accounts WHERE user_id='"+PreferencesValues.getInstance(this).stringCek(StringValues.prefUserId)+"'");
                    PreferencesValues.getInstance(this).herseyiTemizle();
                    startActivity(new Intent(MainActivity.this, WebViewActivity.class));
                    finish();
                };
            }else if (error.contains("checkpoint_required")) {
                dialogBuilder = new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.app_name))
                        .setMessage(getString(R.string.challenge_required))
                        .setCancelable(false);
                positiveBtn = getString(R.string.login_in);
                clickListener = (dialog, which) -> {
                    RomApp.mSqlite.execSQL("DELETE FROM accounts WHERE user_id='"+PreferencesValues.getInstance(this).stringCek(StringValues.prefUserId)+"'");
                    PreferencesValues.getInstance(this).herseyiTemizle();
                    startActivity(new Intent(MainActivity.this, WebViewActivity.class));
                    finish();
                };
            }else if (error.contains("rate limited")){
                dialogBuilder = new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.app_name))
                        .setMessage(getString(R.string.rate_limited))
                        .setCancelable(true);
                positiveBtn = getString(R.string.okss);
                clickListener = (dialog, which) -> {
                    dialog.dismiss();
                };
            }else if (error.contains("before you try again")){
                dialogBuilder = new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.app_name))
                        .setMessage(getString(R.string.rate_limited))
                        .setCancelable(true);
                positiveBtn = getString(R.string.okss);
                clickListener = (dialog, which) -> {
                    dialog.dismiss();
                };
            }else {
                // This branch also receives JSONException messages from followersAnalizi and
                // followingsAnalizi, since those pass e.getMessage(). A parse error in a page
                // therefore leads here and offers a fresh login.
                dialogBuilder = new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.app_name))
                        .setMessage(error)
                        .setCancelable(true);
                positiveBtn = getString(R.string.login_in);
                clickListener = (dialog, which) -> {
                    RomApp.mSqlite.execSQL("DELETE FROM accounts WHERE user_id='"+PreferencesValues.getInstance(this).stringCek(StringValues.prefUserId)+"'");
                    PreferencesValues.getInstance(this).herseyiTemizle();
                    startActivity(new Intent(MainActivity.this, WebViewActivity.class));
                    finish();
                };
            }
        }else {
            // Reached when a request fails without a readable "message", because the callers then
            // pass "".
            dialogBuilder = new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.app_name))
                    .setMessage(getString(R.string.update_err))
                    .setCancelable(false);
            positiveBtn = getString(R.string.try_again);
            clickListener = (dialog, which) -> {
                // Retry deletes the account row and the followers and followings lists, but leaves
                // preferences intact before opening AcilisActivity.
                RomApp.mSqlite.execSQL("DELETE FROM accounts WHERE user_id='"+PreferencesValues.getInstance(this).stringCek(StringValues.prefUserId)+"'");
                RomApp.mSqlite.execSQL("DELETE FROM followers WHERE owner_id='"+PreferencesValues.getInstance(this).stringCek(StringValues.prefUserId)+"'");
                RomApp.mSqlite.execSQL("DELETE FROM followings WHERE owner_id='"+PreferencesValues.getInstance(this).stringCek(StringValues.prefUserId)+"'");
                // The baseline tables are removed only while prefFirstLoadTime is still true, that
                // is, when no first full pass has finished. A completed baseline survives a failed
                // later run.
                if (PreferencesValues.getInstance(this).booleanCek(StringValues.prefFirstLoadTime,true)){
                    RomApp.mSqlite.execSQL("DELETE FROM first_followers WHERE owner_id='"+PreferencesValues.getInstance(this).stringCek(StringValues.prefUserId)+"'");
                    RomApp.mSqlite.execSQL("DELETE FROM first_followings WHERE owner_id='"+PreferencesValues.getInstance(this).stringCek(StringValues.prefUserId)+"'");
                }
                startActivity(new Intent(MainActivity.this, AcilisActivity.class));
                finish();
            };
        }
        // Each branch has set a builder, a button label and a listener, so one show call serves
        // them all.
        dialogBuilder.setPositiveButton(positiveBtn,clickListener).show();
    }

    @Override
    public void onAnimationEnd(boolean reset) {

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Gives every item a 20-pixel right offset and no other spacing. The value is in raw pixels,
     * so the gap looks narrower on denser screens.
     */
    public static class RecycOverYap extends RecyclerView.ItemDecoration {
        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            outRect.set(0, 0, 20, 0);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        refreshCounts();
    }

    /**
     * Starts the analysis chain. It marks prefAnalyzing and clears this account's current
     * followers and followings. It clears the first_ baseline tables too, but only while no first
     * pass has finished. It then resets the progress display and requests the first followers
     * page.
     */
    public void analizStartla(){
        PreferencesValues.getInstance(this).booleanEkle(StringValues.prefAnalyzing,true);
        RomApp.mSqlite.execSQL("DELETE FROM followers WHERE owner_id='"+PreferencesValues.getInstance(this).stringCek(StringValues.prefUserId)+"'");
        RomApp.mSqlite.execSQL("DELETE FROM followings WHERE owner_id='"+PreferencesValues.getInstance(this).stringCek(StringValues.prefUserId)+"'");
        if (PreferencesValues.getInstance(this).booleanCek(StringValues.prefFirstLoadTime,true)){
            RomApp.mSqlite.execSQL("DELETE FROM first_followers WHERE owner_id='"+PreferencesValues.getInstance(MainActivity.this).stringCek(StringValues.prefUserId)+"'");
            RomApp.mSqlite.execSQL("DELETE FROM first_followings WHERE owner_id='"+PreferencesValues.getInstance(MainActivity.this).stringCek(StringValues.prefUserId)+"'");
        }
        mCountProgress = 0;
        mAnimTextProgress.clearAnimation();
        circularImageView.setVisibility(View.VISIBLE);
        mAnimTextProgress.setVisibility(View.VISIBLE);
        mAnimTextProgress.setTextSize(12);
        // The first animation gets mCountProgress (0) and 100 with a 1000 ms duration. Each later
        // step replaces it with a new ProgressAnim.
        mAnimProgress = new ProgressAnim(mAnimTextProgress, mCountProgress, 100, true, this);
        mAnimProgress.setDuration(1000);
        mAnimTextProgress.setProgress(mCountProgress);
        mAnimTextProgress.setAnimation(mAnimProgress);
        mAnimTextProgress.setTextColor(ResourcesCompat.getColor(getResources(), R.color.colorWhite, null));

        // An empty cursor key asks for the first page. Each answer supplies the key for the next.
        followersAnalizi("");
        // prefShouldReload is reset to "false" as soon as the first request is sent. A run that
        // then fails is not repeated on the next start unless more than 6 hours have passed.
        PreferencesValues.getInstance(this).stringEkle(StringValues.prefShouldReload,"false");
    }

    /**
     * Fetches one page of followers for the stored user id, stores it, and then requests the next
     * page or moves on to followingsAnalizi. Both moves go through the handler with a 600 ms
     * pause.
     */
    public void followersAnalizi(String cursorKey) {

        restConnect.initializeFollowers(PreferencesValues.getInstance(MainActivity.this).stringCek(StringValues.prefUserId), cursorKey, new RestConnect.ResponseHandler() {
            @Override
            public void OnSuccess(JSONObject jsonObject) {
                try {
                    // The page sits at data.user.edge_followed_by: "edges" holds the users, and
                    // page_info.end_cursor holds the key for the next page.
                    JSONArray jsonArray = jsonObject.getJSONObject("data").getJSONObject("user").getJSONObject("edge_followed_by").getJSONArray("edges");
                    String endCursorLocal = jsonObject.getJSONObject("data").getJSONObject("user").getJSONObject("edge_followed_by").getJSONObject("page_info").getString("end_cursor");
                    int countProgress = PreferencesValues.getInstance(MainActivity.this).integerCek(StringValues.prefFollowersCount);
                    countProgress += PreferencesValues.getInstance(MainActivity.this).integerCek(StringValues.prefFollowingsCount);
                    countProgress += PreferencesValues.getInstance(MainActivity.this).integerCek(StringValues.prefMedCount);
                    // Until the profile answer stores the counts they are 0: the share is then taken of what has come.
                    if (jsonArray.length() != 0) {
                        mCountProgress += jsonArray.length();
                        // Start and end values are the same percentage. For example, counts of 400
                        // followers, 300 followings and 20 media give a total of 720; after two
                        // pages of 50, mCountProgress is 100 and the bar shows 100*100/720 = 13.
                        mAnimProgress = new ProgressAnim(mAnimTextProgress, mCountProgress*100 / Math.max(countProgress, mCountProgress), mCountProgress*100 / Math.max(countProgress, mCountProgress), true, MainActivity.this);
                        mAnimProgress.setDuration(3000);
                        mAnimTextProgress.setAnimation(mAnimProgress);
                        mAnimTextProgress.setTextSize(13);
                    }
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject userObj = jsonArray.getJSONObject(i).getJSONObject("node");
                        String idUser = userObj.getString("id");
                        String usernameUser = userObj.getString("username");
                        String userNick = userObj.getString("full_name");
                        String userPic = userObj.getString("profile_pic_url");
                        // While prefFirstLoadTime is true, each follower is also written to
                        // first_followers. That table is the baseline the earned and lost steps
                        // compare against.
                        if (PreferencesValues.getInstance(MainActivity.this).booleanCek(StringValues.prefFirstLoadTime,true)){
                            // Apostrophes are stripped from the full name before storing. INSERT
                            // or replace makes a row that collides with an existing key overwrite
                            // it instead of failing.
                            RomApp.mSqlite.execSQL("INSERT or replace INTO first_followers (userid, username, has_anonymous, profile_pic_url, fullname, owner_id) VALUES(?,?,'false',?,?,?)", new Object[]{idUser, usernameUser, userPic, userNick.replace("'", ""), PreferencesValues.getInstance(MainActivity.this).stringCek(StringValues.prefUserId)});
                        }
                        RomApp.mSqlite.execSQL("INSERT or replace INTO followers (userid, username, has_anonymous, profile_pic_url, fullname, owner_id) VALUES(?,?,'false',?,?,?)", new Object[]{idUser, usernameUser, userPic, userNick.replace("'", ""), PreferencesValues.getInstance(MainActivity.this).stringCek(StringValues.prefUserId)});

                    }
                    // getString on a JSON null yields the text "null", so both that and an empty
                    // string mark the last page.
                    if (!(endCursorLocal.equals("null")) && !endCursorLocal.isEmpty()){
                        mHandler.postDelayed(() -> runOnUiThread(() ->followersAnalizi(endCursorLocal)), 600);
                    }else mHandler.postDelayed(() -> runOnUiThread(() -> followingsAnalizi("")), 600);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A parse error ends the run through analizSorunu with the exception message.
                    analizSorunu(""+ e.getMessage());
                }
            }

            @Override
            public void OnFailure(int statusCode, Throwable throwable, JSONObject jsonObject) {
                // When the failure carries a body, its "message" field chooses the analizSorunu
                // dialog. A missing field or a missing body passes "".
                if (jsonObject != null){
                    runOnUiThread(()->{
                        try {
                            analizSorunu(jsonObject.getString("message"));
                        } catch (JSONException e) {
                            analizSorunu("");
                        }
                    });
                }else analizSorunu("");
            }
        });
    }

    /**
     * Fetches one page of followings and mirrors followersAnalizi, reading data.user.edge_follow
     * and writing to followings and, on the first pass, first_followings. The last page closes the
     * first pass and hands over to earnedTakipciler.
     */
    public void followingsAnalizi(String cursorKey) {
        restConnect.initializeFollowings(PreferencesValues.getInstance(this).stringCek(StringValues.prefUserId), cursorKey, new RestConnect.ResponseHandler() {
            @Override
            public void OnSuccess(JSONObject jsonObject) {
                try {
                    JSONArray jsonArray = jsonObject.getJSONObject("data").getJSONObject("user").getJSONObject("edge_follow").getJSONArray("edges");
                    String endCursorLocal = jsonObject.getJSONObject("data").getJSONObject("user").getJSONObject("edge_follow").getJSONObject("page_info").getString("end_cursor");
                    int countProgress = PreferencesValues.getInstance(MainActivity.this).integerCek(StringValues.prefFollowersCount);
                    countProgress += PreferencesValues.getInstance(MainActivity.this).integerCek(StringValues.prefFollowingsCount);
                    countProgress += PreferencesValues.getInstance(MainActivity.this).integerCek(StringValues.prefMedCount);
                    // The percentage uses the same total as the followers pass, so followings
                    // pages continue the same bar.
                    if (jsonArray.length() != 0) {
                        mCountProgress+= jsonArray.length();
                        mAnimProgress = new ProgressAnim(mAnimTextProgress, mCountProgress*100 / Math.max(countProgress, mCountProgress), mCountProgress*100 / Math.max(countProgress, mCountProgress), true, MainActivity.this);
                        mAnimProgress.setDuration(3000);
                        mAnimTextProgress.setAnimation(mAnimProgress);
                        mAnimTextProgress.setTextSize(12);
                    }

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject userObj = jsonArray.getJSONObject(i).getJSONObject("node");
                        String idUser = userObj.getString("id");
                        String usernameUser = userObj.getString("username");
                        String userNick = userObj.getString("full_name");
                        String userPic = userObj.getString("profile_pic_url");
                        if (PreferencesValues.getInstance(MainActivity.this).booleanCek(StringValues.prefFirstLoadTime,true)){
                            RomApp.mSqlite.execSQL("INSERT or replace INTO first_followings (userid, username, has_anonymous, profile_pic_url, fullname, owner_id) VALUES(?,?,'false',?,?,?)", new Object[]{idUser, usernameUser, userPic, userNick.replace("'", ""), PreferencesValues.getInstance(MainActivity.this).stringCek(StringValues.prefUserId)});
                        }
                        RomApp.mSqlite.execSQL("INSERT or replace INTO followings (userid, username, has_anonymous, profile_pic_url, fullname, owner_id) VALUES(?,?,'false',?,?,?)", new Object[]{idUser, usernameUser, userPic, userNick.replace("'", ""), PreferencesValues.getInstance(MainActivity.this).stringCek(StringValues.prefUserId)});

                    }
                    if (!(endCursorLocal.equals("null")) && !endCursorLocal.isEmpty()){
                        mHandler.postDelayed(() -> runOnUiThread(() ->followingsAnalizi(endCursorLocal)), 600);
                    }else {
                        // The first complete followings pass clears prefFirstLoadTime and stores
                        // prefFirstReloadTime. From then on the first_ tables are neither cleared
                        // nor written, so they keep the baseline from that pass.
                        if (PreferencesValues.getInstance(MainActivity.this).booleanCek(StringValues.prefFirstLoadTime,true)){
                            PreferencesValues.getInstance(MainActivity.this).booleanEkle(StringValues.prefFirstLoadTime,false);
                            PreferencesValues.getInstance(MainActivity.this).longEkle(StringValues.prefFirstReloadTime,System.currentTimeMillis());
                        }
                        // 500 ms later the database-only steps begin. From here until
                        // analizBitirVeIsle no network request is made.
                        mHandler.postDelayed(() -> runOnUiThread(() -> earnedTakipciler()), 500);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    analizSorunu(""+ e.getMessage());
                }
            }

            @Override
            public void OnFailure(int statusCode, Throwable throwable, JSONObject jsonObject) {
                if (jsonObject != null){
                    runOnUiThread(()->{
                        try {
                            analizSorunu(jsonObject.getString("message"));
                        } catch (JSONException e) {
                            analizSorunu("");
                        }
                    });
                }else analizSorunu("");
            }
        });
    }

    /**
     * Finds followers whose username is missing from first_followers, which are people who
     * followed after the baseline. Each is added to lost_earned as 'newFollowers' with date
     * 'toDay', unless a row with that userid and type already exists for this owner.
     */
    @SuppressLint("Range")
    private void earnedTakipciler() {
        try {
            Cursor cursor = RomApp.mSqlite.rawQuery("SELECT * FROM followers WHERE owner_id='"+PreferencesValues.getInstance(this).stringCek(StringValues.prefUserId)+"' AND username NOT IN(SELECT username FROM first_followers WHERE owner_id='"+PreferencesValues.getInstance(this).stringCek(StringValues.prefUserId)+"' AND username IS NOT NULL)",null);
            if (cursor.getCount()!=0){
                mCountProgress+= cursor.getCount();
                // mCountProgress is non-zero here, so mCountProgress*100 / mCountProgress is
                // always 100 and the bar is shown full. The earned, lost and follow-up steps all
                // do the same.
                mAnimProgress = new ProgressAnim(mAnimTextProgress, mCountProgress*100 / mCountProgress, mCountProgress*100 / mCountProgress, true, MainActivity.this);
                mAnimProgress.setDuration(3000);
                mAnimTextProgress.setAnimation(mAnimProgress);
                mAnimTextProgress.setTextSize(12);
            }
            // With no new followers the chain goes straight to lostTakipciler and skips the
            // earnedDevami cleanup.
            if (cursor.getCount() == 0) {
                cursor.close();
                lostTakipciler();
            } else {
                while (cursor.moveToNext()) {
                    String userId = cursor.getString(cursor.getColumnIndex("userid"));
                    String username = cursor.getString(cursor.getColumnIndex("username"));
                    String profilePic = cursor.getString(cursor.getColumnIndex("profile_pic_url"));
                    Cursor curControl = RomApp.mSqlite.rawQuery("SELECT * FROM lost_earned WHERE owner_id='"+PreferencesValues.getInstance(MainActivity.this).stringCek(StringValues.prefUserId)+"' AND userid=? AND type='newFollowers'", new String[]{String.valueOf(userId)});
                    if (curControl.getCount() == 0) RomApp.mSqlite.execSQL("INSERT or replace INTO lost_earned (userid, username, profile_pic, type, date, owner_id) VALUES(?,?,?,'newFollowers','toDay',?)", new Object[]{userId, username, profilePic, PreferencesValues.getInstance(this).stringCek(StringValues.prefUserId)});
                    curControl.close();
                }
                cursor.close();
                earnedDevami();
            }
        }catch (SQLiteException e){
            e.printStackTrace();
        }
    }

    /**
     * Removes 'newFollowers' rows whose userid is no longer in followers, that is, people who
     * followed after the baseline and have since left. It then continues with lostTakipciler.
     */
    @SuppressLint("Range")
    private void earnedDevami() {
        Cursor curWas = RomApp.mSqlite.rawQuery("SELECT * FROM lost_earned WHERE owner_id='"+PreferencesValues.getInstance(this).stringCek(StringValues.prefUserId)+"' AND type='newFollowers'",null);
        if (curWas.getCount()!=0){
            mCountProgress+= curWas.getCount();
            mAnimProgress = new ProgressAnim(mAnimTextProgress, mCountProgress*100 / mCountProgress, mCountProgress*100 / mCountProgress, true, MainActivity.this);
            mAnimProgress.setDuration(3000);
            mAnimTextProgress.setAnimation(mAnimProgress);
            mAnimTextProgress.setTextSize(12);
        }
        if (curWas.getCount() != 0) {
            while (curWas.moveToNext()) {
                String userId = curWas.getString(curWas.getColumnIndex("userid"));
                Cursor curCheck = RomApp.mSqlite.rawQuery("SELECT * FROM followers WHERE owner_id='"+PreferencesValues.getInstance(this).stringCek(StringValues.prefUserId)+"' AND userid=?", new String[]{String.valueOf(userId)});
                if (curCheck.getCount() == 0) {
                    RomApp.mSqlite.execSQL("DELETE FROM lost_earned WHERE owner_id='"+PreferencesValues.getInstance(this).stringCek(StringValues.prefUserId)+"' AND type='newFollowers' AND userid=?", new Object[]{userId});
                }
                curCheck.close();
            }
        }
        curWas.close();
        lostTakipciler();
    }

    /**
     * Finds baseline followers whose username is missing from the current followers. Each is added
     * to lost_earned as 'lostFollower' if that userid and type are not yet recorded for this
     * owner. With none found the chain skips lostDevami and goes to takipcilerdenEkle.
     */
    @SuppressLint("Range")
    private void lostTakipciler() {
        try {
            Cursor cursor = RomApp.mSqlite.rawQuery("SELECT * FROM first_followers WHERE owner_id='"+PreferencesValues.getInstance(this).stringCek(StringValues.prefUserId)+"' AND username NOT IN(SELECT username FROM followers WHERE owner_id='"+PreferencesValues.getInstance(this).stringCek(StringValues.prefUserId)+"' AND username IS NOT NULL)",null);
            if (cursor.getCount() != 0){
                mCountProgress+= cursor.getCount();
                mAnimProgress = new ProgressAnim(mAnimTextProgress, mCountProgress*100 / mCountProgress, mCountProgress*100 / mCountProgress, true, MainActivity.this);
                mAnimProgress.setDuration(3000);
                mAnimTextProgress.setAnimation(mAnimProgress);
                mAnimTextProgress.setTextSize(12);
            }
            if (cursor.getCount() == 0) {
                cursor.close();
                takipcilerdenEkle(MainActivity.this);
            } else {
                while (cursor.moveToNext()) {
                    String userId = cursor.getString(cursor.getColumnIndex("userid"));
                    String username = cursor.getString(cursor.getColumnIndex("username"));
                    String profilePic = cursor.getString(cursor.getColumnIndex("profile_pic_url"));
                    Cursor curControl = RomApp.mSqlite.rawQuery("SELECT * FROM lost_earned WHERE owner_id='"+PreferencesValues.getInstance(this).stringCek(StringValues.prefUserId)+"' AND userid=? AND type='lostFollower'", new String[]{String.valueOf(userId)});
                    if (curControl.getCount() == 0) RomApp.mSqlite.execSQL("INSERT or replace INTO lost_earned (userid, username, profile_pic, type, date, owner_id) VALUES(?,?,?,'lostFollower','toDay',?)", new Object[]{userId, username, profilePic, PreferencesValues.getInstance(this).stringCek(StringValues.prefUserId)});
                    curControl.close();
                }
                cursor.close();
                lostDevami();
            }
        }catch (SQLiteException e){
            e.printStackTrace();
        }
    }

    /**
     * Removes 'lostFollower' rows whose userid is back in followers, so someone who left and
     * returned drops out of the lost list. It then continues with takipcilerdenEkle.
     */
    @SuppressLint("Range")
    private void lostDevami() {
        Cursor curWas = RomApp.mSqlite.rawQuery("SELECT * FROM lost_earned WHERE owner_id='"+PreferencesValues.getInstance(this).stringCek(StringValues.prefUserId)+"' AND type='lostFollower'",null);
        if (curWas.getCount()!=0){
            mCountProgress+= curWas.getCount();
            mAnimProgress = new ProgressAnim(mAnimTextProgress, mCountProgress*100 / mCountProgress, mCountProgress*100 / mCountProgress, true, MainActivity.this);
            mAnimProgress.setDuration(3000);
            mAnimTextProgress.setAnimation(mAnimProgress);
            mAnimTextProgress.setTextSize(12);
        }
        if (curWas.getCount() != 0) {
            while (curWas.moveToNext()) {
                String userId = curWas.getString(curWas.getColumnIndex("userid"));
                Cursor curCheck = RomApp.mSqlite.rawQuery("SELECT * FROM followers WHERE owner_id='"+PreferencesValues.getInstance(this).stringCek(StringValues.prefUserId)+"' AND userid=?", new String[]{String.valueOf(userId)});
                if (curCheck.getCount() != 0) RomApp.mSqlite.execSQL("DELETE FROM lost_earned WHERE owner_id='"+PreferencesValues.getInstance(this).stringCek(StringValues.prefUserId)+"' AND type='lostFollower' AND userid=?", new Object[]{userId});
                curCheck.close();
            }
        }
        curWas.close();
        takipcilerdenEkle(MainActivity.this);
    }

    /**
     * First of five steps that fill the visitors table from rows already stored. This one takes
     * the first 5 followers in table order. A user is added only if bakanKontrolu finds no
     * visitors row with that userid, and the username is also written into the fullname column.
     */
    @SuppressLint("Range")
    private void takipcilerdenEkle(Context context) {
        Cursor cursor = RomApp.mSqlite.rawQuery("SELECT * FROM followers WHERE owner_id='" + PreferencesValues.getInstance(context).stringCek(StringValues.prefUserId) + "' LIMIT 5", null);
        if (cursor.getCount() != 0) {
            while (cursor.moveToNext()) {
                String userId = cursor.getString(cursor.getColumnIndex("userid"));
                String username = cursor.getString(cursor.getColumnIndex("username"));
                String profilePic = cursor.getString(cursor.getColumnIndex("profile_pic_url"));
                String ownerId = PreferencesValues.getInstance(context).stringCek(StringValues.prefUserId);
                if (bakanKontrolu(userId)) RomApp.mSqlite.execSQL("INSERT or replace INTO visitors (userid, username, profile_pic_url, fullname, owner_id) VALUES(?,?,?,?,?)", new Object[]{userId, username, profilePic, username, ownerId});
            }
        }
        cursor.close();
        takiplerdenEkle(context);
    }

    /**
     * Same as takipcilerdenEkle with the first 5 followings, then yeniKazananlardanEkle.
     */
    @SuppressLint("Range")
    private void takiplerdenEkle(Context context) {
        Cursor cursor = RomApp.mSqlite.rawQuery("SELECT * FROM followings WHERE owner_id='" + PreferencesValues.getInstance(context).stringCek(StringValues.prefUserId) + "' LIMIT 5", null);
        if (cursor.getCount() != 0) {
            while (cursor.moveToNext()) {
                String userId = cursor.getString(cursor.getColumnIndex("userid"));
                String username = cursor.getString(cursor.getColumnIndex("username"));
                String profilePic = cursor.getString(cursor.getColumnIndex("profile_pic_url"));
                String ownerId = PreferencesValues.getInstance(context).stringCek(StringValues.prefUserId);
                if (bakanKontrolu(userId)) RomApp.mSqlite.execSQL("INSERT or replace INTO visitors (userid, username, profile_pic_url, fullname, owner_id) VALUES(?,?,?,?,?)", new Object[]{userId, username, profilePic, username, ownerId});
            }
        }
        cursor.close();
        yeniKazananlardanEkle(context);
    }

    /**
     * Takes one 'newFollowers' row from lost_earned. That table names its picture column
     * profile_pic, unlike profile_pic_url in followers.
     */
    @SuppressLint("Range")
    private void yeniKazananlardanEkle(Context context) {
        Cursor cursor = RomApp.mSqlite.rawQuery("SELECT * FROM lost_earned WHERE owner_id='" + PreferencesValues.getInstance(context).stringCek(StringValues.prefUserId) + "' AND type='newFollowers' LIMIT 1", null);
        if (cursor.getCount() != 0) {
            while (cursor.moveToNext()) {
                String userId = cursor.getString(cursor.getColumnIndex("userid"));
                String username = cursor.getString(cursor.getColumnIndex("username"));
                String profilePic = cursor.getString(cursor.getColumnIndex("profile_pic"));
                String ownerId = PreferencesValues.getInstance(context).stringCek(StringValues.prefUserId);
                if (bakanKontrolu(userId)) RomApp.mSqlite.execSQL("INSERT or replace INTO visitors (userid, username, profile_pic_url, fullname, owner_id) VALUES(?,?,?,?,?)", new Object[]{userId, username, profilePic, username, ownerId});
            }
        }
        cursor.close();
        fanlardanEkle(context);
    }

    /**
     * Takes 2 followers who are not followed back, with the owner id bound as a parameter to both
     * halves of the query. The stored full name is copied here instead of the username.
     */
    @SuppressLint("Range")
    private void fanlardanEkle(Context context) {
        String owner = PreferencesValues.getInstance(context).stringCek(StringValues.prefUserId);
        Cursor cursor = RomApp.mSqlite.rawQuery("SELECT * FROM followers WHERE owner_id=? AND username NOT IN(SELECT username FROM followings WHERE owner_id=? AND username IS NOT NULL) LIMIT 2", new String[]{owner, owner});
        if (cursor.getCount() != 0) {
            while (cursor.moveToNext()) {
                String userId = cursor.getString(cursor.getColumnIndex("userid"));
                String username = cursor.getString(cursor.getColumnIndex("username"));
                String profilePic = cursor.getString(cursor.getColumnIndex("profile_pic_url"));
                String fullname = cursor.getString(cursor.getColumnIndex("fullname"));
                String ownerId = PreferencesValues.getInstance(context).stringCek(StringValues.prefUserId);
                if (bakanKontrolu(userId)) RomApp.mSqlite.execSQL("INSERT or replace INTO visitors (userid, username, profile_pic_url, fullname, owner_id) VALUES(?,?,?,?,?)", new Object[]{userId, username, profilePic, fullname, ownerId});
            }
        }
        cursor.close();
        karsiliklilardanEkle(context);
    }

    /**
     * Takes 2 mutual users from the username join of followings and followers. This step ends the
     * visitor filling and calls analizBitirVeIsle.
     */
    @SuppressLint("Range")
    private void karsiliklilardanEkle(Context context) {
        Cursor cursor = RomApp.mSqlite.rawQuery("SELECT * FROM followings INNER JOIN followers ON followings.username = followers.username WHERE followings.owner_id=" + PreferencesValues.getInstance(context).stringCek(StringValues.prefUserId) + " AND followers.owner_id=" + PreferencesValues.getInstance(context).stringCek(StringValues.prefUserId) + " LIMIT 2", null);
        if (cursor.getCount() != 0) {
            while (cursor.moveToNext()) {
                String userId = cursor.getString(cursor.getColumnIndex("userid"));
                String username = cursor.getString(cursor.getColumnIndex("username"));
                String profilePic = cursor.getString(cursor.getColumnIndex("profile_pic_url"));
                String fullname = cursor.getString(cursor.getColumnIndex("fullname"));
                String ownerId = PreferencesValues.getInstance(context).stringCek(StringValues.prefUserId);
                if (bakanKontrolu(userId)) RomApp.mSqlite.execSQL("INSERT or replace INTO visitors (userid, username, profile_pic_url, fullname, owner_id) VALUES(?,?,?,?,?)", new Object[]{userId, username, profilePic, fullname, ownerId});
            }
        }
        cursor.close();
        analizBitirVeIsle();
    }

    /**
     * Returns true when no visitors row has this userid. The query has no owner filter, so a row
     * saved for any account blocks the id. try-with-resources closes the cursor.
     */
    private boolean bakanKontrolu(String val) {
        try (Cursor cursorCheck = RomApp.mSqlite.rawQuery("SELECT * FROM visitors WHERE userid=?", new String[]{String.valueOf(val)})) {
            return cursorCheck.getCount() == 0;
        }
    }

    /**
     * Logs out remotely, then wipes the account the same way whether the request succeeds or
     * fails. It deletes the account through RomApp.deleteAccount, clears preferences, opens
     * GirisActivity and finishes. The fault "exception" only adds the sign-in-again toast.
     */
    private void hesabiTamamenSil(String fault) {
        restConnect.initializeLogout(new RestConnect.ResponseHandler() {
            @Override
            public void OnSuccess(JSONObject jsonObject) {
                if (fault.equals("exception")) {
                    Toast.makeText(MainActivity.this, getString(R.string.gosign_again), Toast.LENGTH_LONG).show();
                    RomApp.deleteAccount(PreferencesValues.getInstance(MainActivity.this).stringCek(StringValues.prefUserId));
                    PreferencesValues.getInstance(MainActivity.this).herseyiTemizle();
                    startActivity(new Intent(MainActivity.this, GirisActivity.class));
                }else {
                    RomApp.deleteAccount(PreferencesValues.getInstance(MainActivity.this).stringCek(StringValues.prefUserId));
                    PreferencesValues.getInstance(MainActivity.this).herseyiTemizle();
                    startActivity(new Intent(MainActivity.this, GirisActivity.class));
                }
                finish();
            }

            @Override
            public void OnFailure(int statusCode, Throwable throwable, JSONObject jsonObject) {
                if (fault.equals("exception")) {
                    Toast.makeText(MainActivity.this, getString(R.string.gosign_again), Toast.LENGTH_LONG).show();
                    RomApp.deleteAccount(PreferencesValues.getInstance(MainActivity.this).stringCek(StringValues.prefUserId));
                    PreferencesValues.getInstance(MainActivity.this).herseyiTemizle();
                    startActivity(new Intent(MainActivity.this, GirisActivity.class));
                }else {
                    RomApp.deleteAccount(PreferencesValues.getInstance(MainActivity.this).stringCek(StringValues.prefUserId));
                    PreferencesValues.getInstance(MainActivity.this).herseyiTemizle();
                    startActivity(new Intent(MainActivity.this, GirisActivity.class));
                }
                finish();
            }
        });
    }

//billingListener

    @Override
    public void onBillingError(@NonNull BillingHelper billingHelper, @NonNull PurchaseResponse purchaseResponse) {
        // Any billing error reverts the local state to non-premium: the push topic is subscribed
        // again, the premium band is hidden, the border gets the plain colour and prefPremium is
        // set to false.
        if (Locale.getDefault().getLanguage().equals("tr"))
            FirebaseMessaging.getInstance().subscribeToTopic(StringValues.prefBildirimTR);
        else FirebaseMessaging.getInstance().subscribeToTopic(StringValues.prefBildirimEN);
        imageView.setVisibility(View.GONE);
        topProfilePic.setBorderColor(getResources().getColor(R.color.colorItemLight,null));
        PreferencesValues.getInstance(MainActivity.this).booleanEkle(StringValues.prefPremium,false);
    }

    @Override
    public void onProductsFetched(@NonNull List<PurchaseSkuInfo> list) {
        // Product details feed fiyatCek, which stores the displayed prices.
        fiyatCek(list);
    }

    @Override
    public void onProductsPurchased(@NonNull List<PurchaseInfo> list) {
        // A purchase marks the user premium. It leaves the push topic, shows the band and the
        // premium border, sets prefPremium, and closes the store fragment through fragiKapat.
        if (Locale.getDefault().getLanguage().equals("tr"))
            FirebaseMessaging.getInstance().unsubscribeFromTopic(StringValues.prefBildirimTR);
        else FirebaseMessaging.getInstance().unsubscribeFromTopic(StringValues.prefBildirimEN);
        imageView.setVisibility(View.VISIBLE);
        topProfilePic.setBorderColor(getResources().getColor(R.color.colorPremium,null));
        PreferencesValues.getInstance(MainActivity.this).booleanEkle(StringValues.prefPremium,true);
        fragiKapat();
    }

    @Override
    public void onPurchasedProductsFetched(@NonNull SkuType skuType, @NonNull List<PurchaseInfo> list) {

    }

    /*
     * purchase consumed
     */
    @Override
    public void onPurchaseConsumed(@NonNull PurchaseInfo purchaseInfo) {
        // Same steps as onProductsPurchased, so a consumed purchase also counts as premium.
        if (Locale.getDefault().getLanguage().equals("tr"))
            FirebaseMessaging.getInstance().unsubscribeFromTopic(StringValues.prefBildirimTR);
        else FirebaseMessaging.getInstance().unsubscribeFromTopic(StringValues.prefBildirimEN);
        imageView.setVisibility(View.VISIBLE);
        topProfilePic.setBorderColor(getResources().getColor(R.color.colorPremium,null));
        PreferencesValues.getInstance(MainActivity.this).booleanEkle(StringValues.prefPremium,true);
        fragiKapat();
    }

    /*
     * purchase acknowledged
     */
    @Override
    public void onPurchaseAcknowledged(@NonNull PurchaseInfo purchaseInfo) {

    }

    /**
     * Stores each known product's price under its StringValues suffix plus "_tutar", without the
     * package prefix, while the lookup itself uses the package-prefixed id. A product missing from
     * the list leaves its stored price unchanged. Each id is searched twice, once for the check
     * and once for the value.
     */
    private void fiyatCek(@NonNull List<PurchaseSkuInfo> skus) {
        if (!fiyatSkuCek(skus, getPackageName()+ StringValues.prefWeekSku).isEmpty())
            PreferencesValues.getInstance(MainActivity.this).stringEkle(StringValues.prefWeekSku+"_tutar", fiyatSkuCek(skus, getPackageName()+ StringValues.prefWeekSku));
        if (!fiyatSkuCek(skus, getPackageName()+ StringValues.prefMonthly).isEmpty())
            PreferencesValues.getInstance(MainActivity.this).stringEkle(StringValues.prefMonthly+"_tutar", fiyatSkuCek(skus, getPackageName()+ StringValues.prefMonthly));
        if (!fiyatSkuCek(skus, getPackageName()+ StringValues.pref3MouthsSku).isEmpty())
            PreferencesValues.getInstance(MainActivity.this).stringEkle(StringValues.pref3MouthsSku+"_tutar", fiyatSkuCek(skus, getPackageName()+StringValues.pref3MouthsSku));
    }

    /**
     * Returns the price of the first entry whose id matches ignoring case, or "" when none
     * matches.
     */
    public String fiyatSkuCek(@NonNull List<PurchaseSkuInfo> list, String sku) {
        for (PurchaseSkuInfo productSku : list) {
            if (productSku.getSku().equalsIgnoreCase(sku)) {
                return productSku.getPrice();
            }
        }
        return "";
    }

    /**
     * Shows the trial dialog. The secret picks title and text for "stalkers", "blockers" or
     * "stories", and any other value gets the general subscription text. The try button subscribes
     * directly to the three-month product, while both the close icon and the others link open the
     * store fragment.
     */
    public void hemenDeneDialogu(String secret){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this, R.style.RoundDialog);
        final View dialogView = getLayoutInflater().inflate(R.layout.dialog_dene,null);
        alertDialogBuilder.setView(dialogView);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

        TextView denemeTitle = dialogView.findViewById(R.id.tryTitle);
        TextView denemeDesc = dialogView.findViewById(R.id.tryDesc);

        switch (secret){
            case "stalkers":
                denemeTitle.setText(getString(R.string.xvisitors));
                denemeDesc.setText(getString(R.string.try_free_stalkers));
                break;
            case "blockers":
                denemeTitle.setText(getString(R.string.xblockedby));
                denemeDesc.setText(getString(R.string.try_free_blockers));
                break;
            case "stories":
                denemeTitle.setText(getString(R.string.see_storie_scret));
                denemeDesc.setText(getString(R.string.anony_storie_purchase));
                break;
            default:
                denemeTitle.setText(getString(R.string.xsubscription));
                denemeDesc.setText(getString(R.string.try_free_dialog));
                break;
        }

        Button denemeBtn = dialogView.findViewById(R.id.btnTryIt);
        ImageView imageClose = dialogView.findViewById(R.id.tryClose);
        TextView denemeDigerleri = dialogView.findViewById(R.id.tryOthers);

        denemeBtn.setOnClickListener((v)->{
            alertDialog.dismiss();
            // The product id is built as in onCreate: package name plus the three-month suffix.
            billingHelper.subscribe(MainActivity.this, getPackageName()+ StringValues.pref3MouthsSku);
        });

        imageClose.setOnClickListener((v)->{
            alertDialog.dismiss();
            satisiAc();
        });

        denemeDigerleri.setOnClickListener((v)->{
            alertDialog.dismiss();
            satisiAc();
        });
    }

}
