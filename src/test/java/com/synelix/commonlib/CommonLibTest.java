/*
 * Robolectric tests drive CommonLib by starting MainActivity and then polling the fake server from
 * TestEnv with idleUntil until the expected requests, preferences or dialogs appear. Each test
 * sets a new ANDROID_ID, so the uuid that CommonLib sends keys this test's entries in
 * server.clients. Because the server's request and action logs can hold entries from earlier work,
 * the tests note a count first and assert on what is added after it. settle runs after each test.
 */
package com.synelix.commonlib;

import static com.synelix.wallpaper.TestEnv.idleUntil;
import static com.synelix.wallpaper.TestEnv.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.synelix.wallpaper.MainActivity;
import com.synelix.wallpaper.TestEnv;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class CommonLibTest {
    private Context app;
    private SharedPreferences prefs;
    private String uuid;

    @Before
    public void setUp() throws Exception {
        TestEnv.startServer();
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences(app.getString(R.string.lib_shared_pref_name), Context.MODE_PRIVATE);
        // nanoTime makes the id differ from test to test, so a lookup of server.clients by uuid
        // only finds this test's registration.
        uuid = "device" + System.nanoTime();
        // clientParams reads ANDROID_ID as uuid, so this sets the uuid that every request in the
        // test carries.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, uuid);
    }

    @After
    public void settle() throws Exception {
        TestEnv.settle();
    }

    private int count(String request) {
        // Matches the whole method-and-path string, so a count covers one endpoint exactly.
        return (int) server.requests.stream().filter(request::equals).count();
    }

    /** Whether the latest dialog is the activity's own, not one left by an earlier test's request. */
    private static boolean shownBy(MainActivity activity) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's context wraps the activity it was built with; comparing the base by
        // identity rejects dialogs that belong to activities from earlier tests.
        return dialog != null && ((ContextWrapper) dialog.getContext()).getBaseContext() == activity;
    }

    /** The rate-app dialogs shown so far in this test, newest last. */
    private List<AlertDialog> rateDialogs() {
        // Filtering by the rate-app message leaves out the ad dialog, which has a view but no
        // message.
        return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog
                && app.getString(R.string.rate_app_message).equals(shadowOf((AlertDialog) d).getMessage()))
                .map(d -> (AlertDialog) d).collect(Collectors.toList());
    }

    @Test
    public void initRegistersOnceAndKeepsTheConfig() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        // Registration and config arrive through separate async callbacks, so both preferences
        // must be written before the checks.
        idleUntil(() -> prefs.getBoolean("registered", false) && prefs.contains("config"));
        // Nothing has been saved under the UTM key, so ProcessRegister passes a null utmString,
        // which JSONObject.put drops; the server records an empty string.
        assertEquals("", server.clients.get(uuid));
        assertTrue(prefs.getString("config", "").contains("rateAppCountdown"));

        int registers = count("POST /prod/client/register");
        int configs = count("POST /prod/client/getconfig");
        // With registered now true, init skips ProcessRegister but still fetches the config.
        // Waiting for the config count to rise proves init ran before the register count is
        // compared.
        Robolectric.buildActivity(MainActivity.class).setup();
        idleUntil(() -> count("POST /prod/client/getconfig") > configs);
        assertEquals(registers, count("POST /prod/client/register"));
    }

    @Test
    public void utmServiceSavesTheStringAndRegistersAgain() throws Exception {
        UtmIntentService service = Robolectric.buildService(UtmIntentService.class).create().get();
        int registers = count("POST /prod/client/register");
        // An intent without a utmString extra must leave the UTM preference unset.
        service.onHandleIntent(new Intent());
        assertFalse(prefs.contains(app.getString(R.string.pref_key_UTM_String)));

        service.onHandleIntent(new Intent().putExtra("utmString", "utm_source=mail"));
        // The server only records this string if the new register request carried it, so this wait
        // checks both the saved preference and the request.
        idleUntil(() -> "utm_source=mail".equals(server.clients.get(uuid)));
        assertEquals(registers + 1, count("POST /prod/client/register"));
    }

    @Test
    public void iaaIsShownOnceAndAClickIsLoggedCountedAndOpened() throws Exception {
        int actions = server.actionLog.size();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Both conditions are needed: the dialog can appear before the show action reaches the
        // server, because logAction runs after dialog.show.
        idleUntil(() -> shownBy(activity) && server.actionLog.size() > actions);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("show 7", server.actionLog.get(actions));
        int clicks = server.clicks.getOrDefault("7", 0);

        // The dialog's view is the ImageView from showIaa. Its click logs click, hits clickUrl,
        // opens the ad's uri and dismisses the dialog.
        shadowOf(dialog).getView().performClick();
        idleUntil(() -> server.clicks.getOrDefault("7", 0) == clicks + 1 && server.actionLog.contains("click 7"));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.example.game", opened.getDataString());
        assertFalse(dialog.isShowing());
        // showIaa cleared the kept image path when it showed the ad, so this call returns at once
        // and the latest dialog stays the same.
        CommonLib.showIaa(activity, null, false);
        assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void answerWithoutAnAdCallsNothing() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waiting for the startup ad first keeps its own request out of the count taken next.
        idleUntil(() -> shownBy(activity));
        AtomicInteger ads = new AtomicInteger();
        int asked = count("POST /prod/client/getiaa");
        for (int i = 0; i < 2; i++) {
            // The test expects exactly one callback from these two answers; an answer without an
            // iaa object makes keepIaa log and return without calling back.
            CommonLib.getIaa(activity, false, null, (imagePath, uri) -> ads.incrementAndGet());
        }
        idleUntil(() -> ads.get() == 1 && count("POST /prod/client/getiaa") == asked + 2);
        // The pause and the extra idle pass give a late callback time to land, so a count of 1 is
        // final rather than merely reached.
        Thread.sleep(300);
        idleUntil(() -> true);
        assertEquals(1, ads.get());
    }

    @Test
    public void rateCountdownCountsTimeInFrontAndAsksWhenRunOut() throws Exception {
        // commit writes at once, so the value is in place before onStart reads it.
        prefs.edit().putLong("rate_app_countdown_left", 60000).commit();
        ActivityController<MainActivity> running = Robolectric.buildActivity(MainActivity.class).setup();
        // 20 s in front out of 60000 ms leaves 60000 − 20000 = 40000 on stop, which rounds to 40
        // seconds.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(20));
        running.pause().stop();
        assertEquals(40, Math.round(prefs.getLong("rate_app_countdown_left", 0) / 1000.0));

        prefs.edit().putLong("rate_app_countdown_left", 0).commit();
        // A countdown of 0 is not above 0, so start shows the prompt.
        running.start();
        assertEquals(1, rateDialogs().size());
        rateDialogs().get(0).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Later removes the countdown key; the config must also be present so that the next read
        // falls back to its rateAppCountdown and not to Long.MAX_VALUE.
        idleUntil(() -> prefs.contains("config") && !prefs.contains("rate_app_countdown_left"));
        // The countdown taken from the config, minus the short time in front, stays positive, so
        // no second prompt appears.
        running.stop().start();
        assertEquals(1, rateDialogs().size());

        prefs.edit().putLong("rate_app_countdown_left", 0).commit();
        running.stop().start();
        // Rate sets the stopped flag and opens the market URI built from the package name.
        rateDialogs().get(1).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> prefs.getBoolean("rate_app_stopped", false));
        assertEquals("market://details?id=com.synelix.wallpaper", shadowOf(running.get()).getNextStartedActivity().getDataString());
        // With the stopped flag set, start returns early even though the countdown was set to 0
        // again, so the count stays at 2.
        running.stop().start();
        assertEquals(2, rateDialogs().size());
    }
}
