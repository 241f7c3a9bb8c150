/*
 * Application class that prepares shared services at process start. It installs MultiDex,
 * initializes Firebase, opens the app database into the static mSqlite handle and subscribes to a
 * messaging topic. Its static helpers need no instance. deleteAccount removes one account's rows
 * through mSqlite, so it relies on onCreate having run. Two helpers build dialogs, one showing a
 * web page and one showing a single image or video. The others format counts and encode text as
 * Base64.
 */
package com.reports.romprofile;

import android.annotation.SuppressLint;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.multidex.MultiDex;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.reports.romprofile.commons.SqliteHelper;
import com.reports.romprofile.commons.StringValues;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.Objects;

public class RomApp extends Application {

    /**
     * Set in onCreate and used by deleteAccount; null until then.
     */
    public static SQLiteDatabase mSqlite;


    /**
     * Counts of 1000 or more become a rounded whole number plus a unit. For example, 1234 gives
     * exponent 3 and digitGroups 1, then 1.234 rounds to "1" and the result is "1k"; 1,234,567
     * gives "1M".
     */
    public static String countToPretty(Number number){
        final char[] units = {' ', 'k', 'M', 'B', 'T', 'P', 'E'};
        long count=number.longValue();
        double value=count;
        // For 0, log10 is negative infinity and the cast gives Integer.MIN_VALUE; for negative
        // counts it is NaN and the cast gives 0. Both cases fall to the plain formatting branch.
        int exponent = (int) Math.floor(Math.log10(value));
        int digitGroups = exponent / 3;
        if (exponent>=3 && digitGroups<7){
            // "#0" rounds half-even with no decimals, so 1500 gives "2k" and 2500 also gives "2k".
            String group = new DecimalFormat("#0").format(value / Math.pow(10.0, digitGroups * 3));
            // A value that rounds up to a whole next unit moves to it: 999,600 gives "1M", not "1000k".
            if (group.equals("1000")) return "1" + units[digitGroups + 1];
            // digitGroups is at least 1 here, so the blank unit at index 0 is never used.
            return group + units[digitGroups];
        }else {
            // Below 1000 the count is printed whole with grouping, e.g. "999".
            return new DecimalFormat("#,##0").format(count);
        }

    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed in attachBaseContext so the extra dex files are available before onCreate runs
        // any other app code.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Firebase is initialized before FirebaseMessaging is used below.
        FirebaseApp.initializeApp(this);
        SqliteHelper dbHelper = new SqliteHelper(this);
        dbHelper.createDatabase();
        dbHelper.openDatabase();
        // After the helper has created and opened the database, this handle is kept in a static
        // field for the life of the process.
        mSqlite = dbHelper.getWritableDatabase();
        FirebaseMessaging.getInstance().subscribeToTopic(StringValues.prefBildirimHepsi);
    }


    /**
     * Removes the account row by user_id, then every row the account owns, by owner_id, in eight
     * other tables. Each statement runs separately with a bound argument, and an exception stops
     * the remaining deletes.
     */
    public static void deleteAccount(String user_id){
        mSqlite.execSQL("DELETE FROM accounts WHERE user_id=?", new Object[]{user_id});

        mSqlite.execSQL("DELETE FROM requests WHERE owner_id=?", new Object[]{user_id});

        mSqlite.execSQL("DELETE FROM visitors WHERE owner_id=?", new Object[]{user_id});

        mSqlite.execSQL("DELETE FROM blockers WHERE owner_id=?", new Object[]{user_id});

        mSqlite.execSQL("DELETE FROM followers WHERE owner_id=?", new Object[]{user_id});

        mSqlite.execSQL("DELETE FROM followings WHERE owner_id=?", new Object[]{user_id});

        mSqlite.execSQL("DELETE FROM lost_earned WHERE owner_id=?", new Object[]{user_id});

        mSqlite.execSQL("DELETE FROM first_followers WHERE owner_id=?", new Object[]{user_id});

        mSqlite.execSQL("DELETE FROM first_followings WHERE owner_id=?", new Object[]{user_id});



    }



    @SuppressLint("SetJavaScriptEnabled")
    public static void setDialogWithUrl(Context context, String link){
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_politika);
        final WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(Objects.requireNonNull(dialog.getWindow()).getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        WebView webView=dialog.findViewById(R.id.dialogPolicies);
        // JavaScript is enabled, the cache and history are cleared and form data is not saved
        // before the page loads.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.clearCache(true);
        webView.clearHistory();
        webView.getSettings().setSaveFormData(false);
        webView.loadUrl(link);
        dialog.show();
        // The full-screen size is applied after show(), once the window exists on screen.
        dialog.getWindow().setAttributes(layoutParams);
        dialog.findViewById(R.id.dialogPoliciesClose).setOnClickListener(view -> dialog.dismiss());
    }

    /**
     * link must start with "https"; otherwise a toast is shown and the dialog is never displayed.
     * vid chooses video playback over image loading.
     */
    public static void setDialogWithoutUrl(Context context, String link, boolean vid){
        Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_photoview);
        dialog.setCancelable(true);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(Objects.requireNonNull(dialog.getWindow()).getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        // Full width, but the height is sized to the content, unlike the policy dialog.
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        ProgressBar progressBar=dialog.findViewById(R.id.dialogImageProgress);
        VideoView videoView=dialog.findViewById(R.id.dialogImageVideo);
        ImageView imageView = dialog.findViewById(R.id.dialogImageView);
        if (link.startsWith("https")){
            if (vid){
                videoView.setVideoURI(Uri.parse(link));
                videoView.setMediaController(new MediaController(context));
                videoView.start();
                progressBar.setVisibility(View.GONE);
                videoView.setVisibility(View.VISIBLE);
                // The dialog closes itself when the video ends or fails.
                videoView.setOnCompletionListener(mp -> {
                    videoView.setVisibility(View.GONE);
                    dialog.dismiss();
                });
                videoView.setOnErrorListener((mp, what, extra) -> {
                    Toast.makeText(context, context.getResources().getString(R.string.user_requests_error), Toast.LENGTH_SHORT).show();
                    videoView.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                    dialog.dismiss();
                    return false;
                });

            }else {
                Target target = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        imageView.setImageBitmap(bitmap);
                        progressBar.setVisibility(View.GONE);
                        imageView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                        Toast.makeText(context, context.getResources().getString(R.string.user_requests_error), Toast.LENGTH_SHORT).show();
                        dialog.dismiss();
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                        // Until the bitmap arrives, the image is hidden and the progress bar is
                        // shown.
                        imageView.setVisibility(View.INVISIBLE);
                        progressBar.setVisibility(View.VISIBLE);
                    }
                };
                // Picasso holds a Target only weakly: the image view keeps it while the dialog lives.
                imageView.setTag(target);
                Picasso.get().load(link).into(target);
            }
        }else {
            Toast.makeText(context, context.getResources().getString(R.string.user_requests_error), Toast.LENGTH_SHORT).show();
            dialog.dismiss();
            return;
        }

        dialog.show();
        dialog.getWindow().setAttributes(layoutParams);
        dialog.findViewById(R.id.dialogImageClose).setOnClickListener(view -> {
            dialog.dismiss();
        });
    }



    public static String stringToBase64(String str){
        return Base64.encodeToString(str.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
    }
}
