package com.reports.romprofile;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.reports.romprofile.connectors.RestConnect;
import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;

import java.io.IOException;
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
        ServiceStub stub = new ServiceStub(Paths.get("stubs/service-data.json"));
        RestConnect.baseUrl = "http://127.0.0.1:" + stub.start(0);
        return stub;
    }

    /** The host's part: a device creates the manifest's content providers before any screen. */
    public static void hostProviders() {
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds; answers arrive from network threads. */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idleFor(50);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
