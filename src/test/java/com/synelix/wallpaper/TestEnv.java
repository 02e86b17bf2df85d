package com.synelix.wallpaper;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.synelix.stub.StubServer;

import java.util.function.BooleanSupplier;

/** Starts the stand-in server once, points the app at it, and idles the main looper. */
public final class TestEnv {
    public static StubServer server;

    public static StubServer startServer() throws Exception {
        if (server == null) {
            server = new StubServer();
            String base = server.start(0);
            System.setProperty("wallpaper.api.url", base);
            System.setProperty("commonlib.api.url", base);
        }
        return server;
    }

    /** Runs the main looper, with short sleeps for background work, until the condition holds. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
        }
    }
}
