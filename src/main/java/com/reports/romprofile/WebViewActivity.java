/*
 * Runs a web sign-in in a full-screen WebView and checks every finished page for the two cookies
 * that mark a session. The check runs on each onPageFinished, so the pages of the login flow pass
 * unnoticed until both a user id and a session id appear. At that point the raw cookie string is
 * stored for RestConnect, which sends it back as its Cookie header, and the activity hands over to
 * MainActivity.
 */
package com.reports.romprofile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.reports.romprofile.commons.PreferencesValues;
import com.reports.romprofile.commons.StringValues;
import com.reports.romprofile.connectors.RestConnect;

/**
 * Web login: shows the service's login page. Once the page leaves the cookies of a signed-in user,
 * the whole cookie string becomes the session token, the account row is written and MainActivity
 * opens.
 */
public class WebViewActivity extends Activity {

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cookies of an earlier (logged out) session would sign in again at once.
        CookieManager.getInstance().removeAllCookies(null);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Cookies are read for baseUrl, the same host the page is loaded from, so they are
                // exactly what later API calls will send.
                String cookies = CookieManager.getInstance().getCookie(RestConnect.baseUrl);
                String userId = RestConnect.cerezDegeri(cookies, "ds_user_id");
                // cerezDegeri returns "" for an absent cookie or a null cookie string, so any page
                // before sign-in fails this test and the user stays on the form.
                if (!userId.isEmpty() && !RestConnect.cerezDegeri(cookies, "sessionid").isEmpty()) {
                    PreferencesValues.getInstance(WebViewActivity.this).stringEkle(StringValues.prefAllToken, cookies);
                    PreferencesValues.getInstance(WebViewActivity.this).stringEkle(StringValues.prefUserId, userId);
                    // With user_id UNIQUE, "or replace" keeps one accounts row per user when the
                    // same account signs in again. The new row carries only user_id; the old row's
                    // other columns are not kept.
                    RomApp.mSqlite.execSQL("INSERT or replace INTO accounts (user_id) VALUES(?)", new Object[]{userId});
                    startActivity(new Intent(WebViewActivity.this, MainActivity.class));
                    // Finishing here means Back from MainActivity does not return to the login
                    // page.
                    finish();
                }
            }
        });
        setContentView(webView);
        webView.loadUrl(RestConnect.baseUrl + "/accounts/login/");
    }
}
