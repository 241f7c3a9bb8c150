/*
 * Plays a device only in part: it follows only intents that name a component, builds each screen
 * anew rather than resuming one, keeps no back stack, and stops after 5 s without a new screen,
 * where a device would keep the app running.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.reports.romprofile.GirisActivity;
import com.reports.romprofile.R;
import com.reports.romprofile.TestSupport;
import com.reports.romprofile.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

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
        ServiceStub stub = TestSupport.startStub();
        TestSupport.hostProviders();
        Application app = RuntimeEnvironment.getApplication();
        String login = System.getProperty("romprofile.login");
        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        try {
            while (next != null) {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                Activity activity = Robolectric.buildActivity(type, next).setup().get();
                if (login != null && activity instanceof GirisActivity) activity.findViewById(R.id.loginButton).performClick();
                if (login != null && activity instanceof WebViewActivity) {
                    TestSupport.signIn((WebViewActivity) activity, login.split(":", 2)[0], login.split(":", 2)[1]);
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
