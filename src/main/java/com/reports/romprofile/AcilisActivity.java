/*
 * Shows a splash animation for two seconds, then opens GirisActivity and closes itself. Before
 * that, it checks the launch intent. When the intent carries any extras, it writes two
 * preferences: one so later screens reload, and one recording that a notification was tapped.
 * Otherwise it only clears the tapped flag.
 */
package com.reports.romprofile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.airbnb.lottie.LottieAnimationView;
import com.reports.romprofile.commons.PreferencesValues;
import com.reports.romprofile.commons.StringValues;

public class AcilisActivity extends Activity{

    private LottieAnimationView lottieAnimationView;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    protected void onPause() {
        super.onPause();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, so the preferences are written from the launch intent before
        // any layout work. A later intent delivered to this activity goes through the same method.
        onNewIntent(getIntent());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_acilis);
        lottieAnimationView=findViewById(R.id.splashLottie);

        // The Handler is bound to the main thread's looper, so switchTimeOut runs on the UI thread
        // 2000 ms later.
        new Handler().postDelayed(this::switchTimeOut, 2000);
    }


    private void switchTimeOut(){
        lottieAnimationView.setVisibility(View.GONE);
        startActivity(new Intent(AcilisActivity.this, GirisActivity.class));
        // Finishing removes the splash from the back stack, so Back on the next screen does not
        // return here.
        AcilisActivity.this.finish();

    }
    @Override
    public void onNewIntent(Intent intent) {
        setIntent(intent);
        // Any extras at all count, whatever their keys.
        if (intent.getExtras() != null) {
            PreferencesValues
                    .getInstance(AcilisActivity.this)
                    .stringEkle(StringValues.prefShouldReload, "true");
            PreferencesValues
                    .getInstance(AcilisActivity.this)
                    .booleanEkle(StringValues.prefNotifyClicked,true);
        }else {
            PreferencesValues
                    .getInstance(AcilisActivity.this)
                    .booleanEkle(StringValues.prefNotifyClicked,false);
        }
    }
}
