/*
 * Entry screen that routes by stored login state. With a saved token it forwards at once to
 * MainActivity. Otherwise it offers a login button that leads to WebViewActivity, and a text that
 * opens the privacy policy in a dialog.
 */
package com.reports.romprofile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.reports.romprofile.commons.PreferencesValues;
import com.reports.romprofile.commons.StringValues;

@SuppressLint("Range")
public class GirisActivity extends Activity {


    FirebaseAnalytics analytics;

    @Override
    public void onBackPressed() {
        super.onBackPressed();


    }




    @Override
    protected void onDestroy() {
        super.onDestroy();
    }



    @Override
    protected void onResume() {
        super.onResume();
    }




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_giris);

        analytics=FirebaseAnalytics.getInstance(this);

        // A non-empty prefAllToken skips the login UI entirely; the click listeners are wired only
        // on the other branch.
        if (!PreferencesValues.getInstance(GirisActivity.this).stringCek(StringValues.prefAllToken).isEmpty()){
            startActivity(new Intent(GirisActivity.this, MainActivity.class));
            GirisActivity.this.finish();
        }else{

            findViewById(R.id.loginButton).setOnClickListener(view -> {
                startActivity(new Intent(GirisActivity.this, WebViewActivity.class));
                // Finishing keeps this screen out of the back stack after either route.
                GirisActivity.this.finish();
            });


            findViewById(R.id.loginCheckText).setOnClickListener(view -> RomApp.setDialogWithUrl(GirisActivity.this,getString(R.string.privacy_policy)));
        }
    }

}
