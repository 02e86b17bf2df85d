package com.synelix.wallpaper;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.synelix.stub.StubServer;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Starts the stand-in server once, points the app at it, and idles the main looper. */
public final class TestEnv {
    public static StubServer server;

    /** The stand-in server's base URL, ending in /prod/. */
    public static String base() {
        return System.getProperty("wallpaper.api.url");
    }

    public static StubServer startServer() throws Exception {
        if (server == null) {
            server = new StubServer();
            String base = server.start(0);
            System.setProperty("wallpaper.api.url", base);
            System.setProperty("commonlib.api.url", base);
        }
        return server;
    }

    /** Starts MainApplication and the launcher activity, and waits for the first list in the grid. */
    public static MainActivity startMain() throws Exception {
        startServer();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView grid = activity.findViewById(R.id.thumbnailRecyclerView);
        idleUntil(() -> grid.getAdapter().getItemCount() > 0 && grid.getChildCount() > 0);
        return activity;
    }

    /** The first view under root that is of the class, or shows the text when text is not null. */
    public static <T extends View> T find(View root, Class<T> type, String text) {
        if (type.isInstance(root) && (text == null || text.equals(String.valueOf(((TextView) root).getText())))) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A copy of what the server's list got from index from on. */
    public static List<String> since(List<String> list, int from) {
        synchronized (list) {
            return new ArrayList<>(list.subList(from, list.size()));
        }
    }

    /** Lets the requests that a test started run to their end, so that none lands in the next test. */
    public static void settle() throws InterruptedException {
        int seen;
        do {
            seen = server.requests.size();
            for (int i = 0; i < 10; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
        } while (seen != server.requests.size());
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
