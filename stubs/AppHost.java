package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.reports.romprofile.connectors.RestConnect;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the phone: starts the stub service, launches the manifest's launcher activity under
 * Robolectric and runs the main looper on, starting each activity the app asks for, as a device
 * would. It plays the WebView's part on the login page (Robolectric renders no web page) when
 * -Dromprofile.login=user:password is given. Prints every screen it reaches and its texts.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void run() throws Exception {
        ServiceStub stub = new ServiceStub(Paths.get("stubs/service-data.json"));
        RestConnect.baseUrl = "http://127.0.0.1:" + stub.start(Integer.getInteger("romprofile.port", 0));
        Robolectric.setupContentProvider(PicassoProvider.class);
        Application app = RuntimeEnvironment.getApplication();
        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        try {
            while (next != null) {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                Activity activity = Robolectric.buildActivity(type, next).setup().get();
                if (activity instanceof com.reports.romprofile.WebViewActivity) signIn(activity);
                if (activity instanceof com.reports.romprofile.GirisActivity && System.getProperty("romprofile.login") != null) {
                    activity.findViewById(com.reports.romprofile.R.id.loginButton).performClick();
                }
                next = runUntilNextScreen(app);
                System.out.println("== " + type.getSimpleName());
                print(activity.getWindow().getDecorView());
                if (ShadowToast.getTextOfLatestToast() != null) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
        } finally {
            stub.stop();
        }
    }

    /** Runs the main looper until the app starts another screen, or nothing more happens for 5 s. */
    private static Intent runUntilNextScreen(Application app) throws InterruptedException {
        long quietUntil = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < quietUntil) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null && started.getComponent() != null) return started;
            Thread.sleep(20);
        }
        return null;
    }

    /** The WebView's part: posts the login form and keeps the cookies the service sets. */
    private static void signIn(Activity activity) throws Exception {
        String login = System.getProperty("romprofile.login");
        if (login == null) return;
        String[] parts = login.split(":", 2);
        HttpURLConnection connection = (HttpURLConnection) new URL(RestConnect.baseUrl + "/accounts/login/ajax/").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("username=" + parts[0] + "&password=" + parts[1]).getBytes(StandardCharsets.UTF_8));
        }
        connection.getResponseCode();
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
            if (!"Set-Cookie".equalsIgnoreCase(header.getKey())) continue;
            for (String cookie : header.getValue()) CookieManager.getInstance().setCookie(RestConnect.baseUrl, cookie);
        }
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, RestConnect.baseUrl + "/");
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
