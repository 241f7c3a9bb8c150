/*
 * Shared test plumbing. It starts a ServiceStub on a free local port and points the static
 * RestConnect.baseUrl at it, registers the content providers a device would create, and steps
 * Robolectric's paused main looper until a condition holds. Logins go straight to the stub over
 * HttpURLConnection. The cookies come back, go into CookieManager, and the web login screen's
 * WebViewClient is told its page finished, which is where the app stores the session. The Stub
 * rule must run before any activity is built, since every later request reads baseUrl.
 */
package com.reports.romprofile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.reports.romprofile.commons.PreferencesValues;
import com.reports.romprofile.commons.StringValues;
import com.reports.romprofile.connectors.RestConnect;
import com.squareup.picasso.PicassoProvider;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.ServiceStub;

/** What the tests share: the stub service, the host's providers and the main looper. */
public final class TestSupport {

    private TestSupport() {
    }

    /** A fresh stub service from its data file, with RestConnect pointed at it. */
    public static ServiceStub startStub() throws IOException {
        // The data file path is resolved against the working directory the tests run in.
        ServiceStub stub = new ServiceStub(Paths.get("stubs/service-data.json"));
        // Port 0 lets the system pick a free port and start returns the real one, so the stubs of
        // successive tests never collide.
        RestConnect.baseUrl = "http://127.0.0.1:" + stub.start(0);
        return stub;
    }

    /** Each test's fresh stub service and the host's providers; the stub stops after the test. */
    public static class Stub extends ExternalResource {
        public ServiceStub stub;

        @Override
        protected void before() throws IOException {
            stub = startStub();
            // This runs for every test because Robolectric gives each test a fresh application.
            hostProviders();
        }

        @Override
        protected void after() {
            stub.stop();
        }
    }

    /** The host's part: a device creates the manifest's content providers before any screen. */
    public static void hostProviders() {
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    public static void idleFor(long millis) {
        // Moves the looper's fake clock forward by millis and runs every task that falls due on
        // the way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds; answers arrive from network threads. */
    public static void idleUntil(BooleanSupplier condition) {
        // Each step runs 50 ms of looper time with a real 10 ms sleep in between, so delayed
        // main-thread posts fall due while the network threads get wall-clock time to answer.
        until(condition, () -> idleFor(50));
    }

    /** Runs only what is due now, the looper's clock standing still, until the condition holds. */
    public static void idleNowUntil(BooleanSupplier condition) {
        // Unlike idleUntil, this never moves the clock, so tasks posted with a delay, such as
        // MainActivity's analysis, stay queued.
        until(condition, () -> shadowOf(Looper.getMainLooper()).idle());
    }

    private static void until(BooleanSupplier condition, Runnable step) {
        // The 10 s limit is wall-clock time, independent of the looper's clock.
        long end = System.currentTimeMillis() + 10000;
        // The condition is tested before each step, so a condition that already holds costs no
        // step at all.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            step.run();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Logs in at the stub's login endpoint, hands its cookies to the web login screen and lets the
     * page finish: prefAllToken, prefUserId and the accounts row are then stored as after a real
     * web login. Returns that screen (it has started MainActivity and is finishing).
     */
    public static WebViewActivity signIn(String username, String password) throws IOException {
        return signIn(Robolectric.buildActivity(WebViewActivity.class).setup().get(), username, password);
    }

    /** The web login page's part on a running login screen: sign in, keep the cookies, finish. */
    public static WebViewActivity signIn(WebViewActivity web, String username, String password) throws IOException {
        // Each "name=value" from login goes in separately, because setCookie takes one cookie per
        // call.
        for (String cookie : login(username, password).split("; ")) {
            CookieManager.getInstance().setCookie(RestConnect.baseUrl, cookie);
        }
        // This must follow the cookies, since the page-finished callback is where the screen reads
        // them.
        pageFinished(web);
        return web;
    }

    /** The web login screen's page has finished loading. */
    public static void pageFinished(WebViewActivity web) {
        WebView webView = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        // The installed WebViewClient is called directly because Robolectric's WebView loads no
        // page and never fires onPageFinished by itself.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, webView.getUrl());
    }

    /**
     * MainActivity once its profile answer is in, its analysis still waiting 500 ms on the still
     * clock: the analysis divides by the counts that answer stores.
     */
    public static MainActivity startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The clock stands still here, so the header can fill from the network answer while the
        // delayed analysis stays pending.
        idleNowUntil(() -> text(main, R.id.usernameView).startsWith("@"));
        return main;
    }

    /** MainActivity started as above and run until the analysis it starts 500 ms later has ended. */
    public static MainActivity startAnalysed() {
        MainActivity main = startMain();
        // 600 ms of looper time passes the 500 ms delay, so the analysis starts.
        idleFor(600);
        // The wait ends when prefAnalyzing reads false. The true passed as fallback keeps an unset
        // flag from ending it.
        idleUntil(() -> !PreferencesValues.getInstance(main).booleanCek(StringValues.prefAnalyzing, true));
        return main;
    }

    /** Another account follows or unfollows userId ("follow" / "unfollow") on the stub. */
    public static void friendship(String username, String password, String type, String userId) throws IOException {
        // For example, ("a", "p", "follow", "1") posts /web/friendships/1/follow/ with a's
        // cookies. The stub first drops any earlier follow of 1 by a, so repeating the call adds
        // no duplicate.
        post("/web/friendships/" + userId + "/" + type + "/", "", login(username, password));
    }

    /** The cookie string ("ds_user_id=..; sessionid=..; csrftoken=..") the stub's login sets. */
    private static String login(String username, String password) throws IOException {
        // No cookies are sent: the stub checks neither session nor CSRF token on its login
        // endpoint.
        HttpURLConnection answer = post("/accounts/login/ajax/", "username=" + username + "&password=" + password, "");
        StringBuilder cookies = new StringBuilder();
        // Headers are walked by index from 1, since index 0 is the status line and a null key
        // marks the end. A lookup by name would return only one of the several Set-Cookie headers.
        for (int i = 1; answer.getHeaderFieldKey(i) != null; i++) {
            if (answer.getHeaderFieldKey(i).equalsIgnoreCase("Set-Cookie")) {
                // Only the part before the first ';' is kept, which drops attributes like Path.
                // For romuser the result reads "ds_user_id=1; sessionid=..; csrftoken=..".
                cookies.append(cookies.length() == 0 ? "" : "; ").append(answer.getHeaderField(i).split(";")[0]);
            }
        }
        return cookies.toString();
    }

    private static HttpURLConnection post(String path, String body, String cookies) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(RestConnect.baseUrl + path).openConnection();
        // setDoOutput(true) makes HttpURLConnection send the request as a POST.
        connection.setDoOutput(true);
        connection.setRequestProperty("Cookie", cookies);
        // The stub compares this header with the token stored for the session on every logged-in
        // POST, so it is read from the cookie string with the app's own parser.
        connection.setRequestProperty("X-CSRFToken", RestConnect.cerezDegeri(cookies, "csrftoken"));
        connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        // Any answer other than 200 fails the calling test, and the message names the path and the
        // status.
        if (connection.getResponseCode() != 200) throw new AssertionError(path + " answered " + connection.getResponseCode());
        return connection;
    }
}
