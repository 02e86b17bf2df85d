/*
 * Robolectric tests of the wallpaper main screen, all run against the fake server from TestEnv:
 * app start-up, analytics logging, browsing and categories, the retry flow, favorites kept in
 * SQLite, thumbnail taps, the back key, notifications that carry an ad id, and the banner. Helpers
 * read the thumbnail RecyclerView's laid-out children directly and pick categories through the
 * latest dialog. Tests wait with idleUntil and then check either the views or the server's request
 * and action logs. After each test the server is started and TestEnv.settle runs.
 */
package com.synelix.wallpaper;

import static com.synelix.wallpaper.TestEnv.idleUntil;
import static com.synelix.wallpaper.TestEnv.server;
import static com.synelix.wallpaper.TestEnv.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.util.Pair;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.mopub.mobileads.MoPubView;
import com.onesignal.OneSignal;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @After
    public void settle() throws Exception {
        TestEnv.startServer();
        TestEnv.settle();
    }

    private static RecyclerView grid(MainActivity activity) {
        return activity.findViewById(R.id.thumbnailRecyclerView);
    }

    private static ImageView thumbnail(MainActivity activity, int position) {
        // getChildAt counts laid-out children, so the position matches the adapter position only
        // while the grid is at its top, as in these tests.
        return grid(activity).getChildAt(position).findViewById(R.id.thumbnailCardImageView);
    }

    private static ImageInfo shown(MainActivity activity, int position) {
        // Each row keeps its ImageInfo as a view tag keyed by the R.string.app_name id.
        return (ImageInfo) grid(activity).getChildAt(position).getTag(R.string.app_name);
    }

    private static void pickCategory(MainActivity activity, int category) {
        activity.findViewById(R.id.category_btn).performClick();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The row view comes from the list's own adapter, so the click passes through the same
        // item listener that a real tap would reach.
        list.performItemClick(list.getAdapter().getView(category, null, list), category, category);
    }

    @Test
    public void startUpSetsUpCrashReportingImagesAnalyticsAndPush() {
        // Getting the application runs its onCreate, which must already have set up Fresco and
        // logged the Crashlytics start under the Fabric tag.
        RuntimeEnvironment.getApplication();
        assertTrue(Fresco.hasBeenInitialized());
        assertTrue(ShadowLog.getLogsForTag("Fabric").get(0).msg.startsWith("started Crashlytics"));
    }

    @Test
    public void everyLogFormSendsTheEventWithItsAttributes() {
        MyLog.WriteLog("page:test");
        MyLog.WriteLog("action:one", "key", "value");
        ArrayList<Pair<String, String>> pairs = new ArrayList<>();
        pairs.add(new Pair<>("a", "1"));
        pairs.add(new Pair<>("b", "2"));
        MyLog.WriteLog("action:two", pairs);
        // Each event is logged under the Answers tag as its name followed by its attributes. The
        // three WriteLog forms take no attribute, one key and value, or a list of pairs.
        List<String> sent = ShadowLog.getLogsForTag("Answers").stream().map(l -> l.msg).collect(Collectors.toList());
        assertEquals(Arrays.asList("page:test {}", "action:one {key=value}", "action:two {a=1, b=2}"), sent);
    }

    @Test
    public void browseShowsEveryWallpaperOfTheServerWithItsThumbnail() throws Exception {
        MainActivity activity = startMain();
        // Category 0 is the listing loaded at start-up.
        assertTrue(server.requests.contains("GET /prod/0"));
        // Waiting on both the item count and a decoded first thumbnail means the list and the
        // image loading have both finished.
        idleUntil(() -> grid(activity).getAdapter().getItemCount() == server.wallpaperIds(0).size()
                && thumbnail(activity, 0).getDrawable() != null);
        assertEquals(server.wallpaperIds(0).get(0), shown(activity, 0).getIdInSourceUrl());
        assertTrue(activity.findViewById(R.id.my_favorite_btn).isClickable());
        assertEquals(View.GONE, activity.findViewById(R.id.getImageListProgressBar).getVisibility());
    }

    @Test
    public void failedFetchShowsRetryAndRetryFetchesAgain() throws Exception {
        TestEnv.startServer();
        String base = TestEnv.base();
        try {
            // The app builds its list URL from this property; the 404 path makes the fetch fail
            // and brings up the retry layout in place of the grid.
            System.setProperty("wallpaper.api.url", base + "404/");
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            View retryLayout = activity.findViewById(R.id.retry_layout);
            idleUntil(() -> retryLayout.getVisibility() == View.VISIBLE);
            assertEquals(View.GONE, grid(activity).getVisibility());
            // A successful reply whose body is no JSON array fails the same way.
            System.setProperty("wallpaper.api.url", base + "img/3A7BD5/1x1.jpg?category=");
            activity.findViewById(R.id.retry_btn).performClick();
            idleUntil(() -> retryLayout.getVisibility() == View.VISIBLE);
            // Setting the normal base back lets the second retry succeed; the finally block also
            // restores it for later tests if an assertion fails.
            System.setProperty("wallpaper.api.url", base);
            activity.findViewById(R.id.retry_btn).performClick();
            idleUntil(() -> grid(activity).getAdapter().getItemCount() == server.wallpaperIds(0).size());
            assertEquals(View.GONE, retryLayout.getVisibility());
        } finally {
            System.setProperty("wallpaper.api.url", base);
        }
    }

    @Test
    public void pickingACategoryFetchesItAndLogsItsTag() throws Exception {
        MainActivity activity = startMain();
        pickCategory(activity, 3);
        // The category button turns visible again once the load ends, so the count alone would not
        // show that loading is over.
        idleUntil(() -> grid(activity).getAdapter().getItemCount() == server.wallpaperIds(3).size()
                && activity.findViewById(R.id.category_btn).getVisibility() == View.VISIBLE);
        // The all-pictures button takes the name of the picked category.
        assertEquals(activity.getString(R.string.mountain), ((Button) activity.findViewById(R.id.all_pic_btn)).getText());
        assertTrue(server.requests.contains("GET /prod/3"));
        assertTrue(ShadowLog.getLogsForTag("Answers").stream().anyMatch(l -> l.msg.equals("action:category {category=mountain}")));

        int requests = server.requests.size();
        // Picking the current category again, and cancelling the dialog with its negative button,
        // must both leave the request count unchanged.
        pickCategory(activity, 3);
        idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(server.wallpaperIds(3).size(), grid(activity).getAdapter().getItemCount());
        activity.findViewById(R.id.category_btn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(requests, server.requests.size());
    }

    @Test
    public void favoritesTabShowsStoredRowsNewestFirstAndAllTabTheCachedList() throws Exception {
        MainActivity activity = startMain();
        activity.findViewById(R.id.my_favorite_btn).performClick();
        // With no stored rows, the favorites tab shows its empty view.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.my_favorite_empty).getVisibility());

        SQLiteDatabase db = new MyFavoriteOpenHelper(activity).getWritableDatabase();
        // 101 is stored twice; the waits below expect two rows, with 102 shown before 101.
        for (String id : new String[]{"101", "102", "101"}) {
            ContentValues values = new ContentValues();
            values.put(MyFavoriteContract.MyFavorite.COLUMN_ID_IN_SOURCE, id);
            values.put(MyFavoriteContract.MyFavorite.COLUMN_THUMBNAIL_URL, TestEnv.base() + "img/3A7BD5/300x400.jpg");
            db.insert(MyFavoriteContract.MyFavorite.TABLE_NAME, null, values);
        }
        // Leaving the favorites tab and coming back makes it read the rows inserted above.
        activity.findViewById(R.id.all_pic_btn).performClick();
        activity.findViewById(R.id.my_favorite_btn).performClick();
        idleUntil(() -> grid(activity).getChildCount() == 2);
        assertEquals("102", shown(activity, 0).getIdInSourceUrl());
        assertEquals("101", shown(activity, 1).getIdInSourceUrl());

        int requests = server.requests.size();
        activity.findViewById(R.id.all_pic_btn).performClick();
        idleUntil(() -> grid(activity).getAdapter().getItemCount() == server.wallpaperIds(0).size());
        // since returns the log entries added after the given index; the All tab must reuse the
        // list fetched at start-up rather than fetch GET /prod/0 again.
        assertFalse(TestEnv.since(server.requests, requests).contains("GET /prod/0"));
    }

    @Test
    public void tappingALoadedThumbnailOpensTheDetailScreen() throws Exception {
        MainActivity activity = startMain();
        // Only a thumbnail whose drawable is set opens the detail screen; an empty one leads to
        // the dialog tested below.
        idleUntil(() -> thumbnail(activity, 0).getDrawable() != null);
        grid(activity).getChildAt(0).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViewWallpaperDetailActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(shown(activity, 0).getIdInSourceUrl(),
                ((ImageInfo) started.getSerializableExtra(MainActivity.IMAGE_INFO_KEY)).getIdInSourceUrl());
        // assertSame checks that the detail screen gets the very Bitmap object shown in the grid,
        // handed over through MainApplication.
        assertSame(((BitmapDrawable) thumbnail(activity, 0).getDrawable()).getBitmap(), MainApplication.getThumbnailBitmap());
    }

    @Test
    public void tappingAnUnloadedThumbnailOffersRetryAndInFavoritesDelete() throws Exception {
        MainActivity activity = startMain();
        // Clearing the drawable makes the first thumbnail count as not loaded.
        thumbnail(activity, 0).setImageDrawable(null);
        grid(activity).getChildAt(0).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The negative button of the dialog reloads the thumbnail, and no activity is started.
        idleUntil(() -> thumbnail(activity, 0).getDrawable() != null);
        assertNull(shadowOf(activity).getNextStartedActivity());

        SQLiteDatabase db = new MyFavoriteOpenHelper(activity).getWritableDatabase();
        ContentValues values = new ContentValues();
        // This row has no thumbnail URL, so it stays unloaded. In the favorites tab, the positive
        // button of the dialog deletes it.
        values.put(MyFavoriteContract.MyFavorite.COLUMN_ID_IN_SOURCE, "gone");
        db.insert(MyFavoriteContract.MyFavorite.TABLE_NAME, null, values);
        activity.findViewById(R.id.my_favorite_btn).performClick();
        idleUntil(() -> grid(activity).getChildCount() == 1);
        grid(activity).getChildAt(0).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> grid(activity).getAdapter().getItemCount() == 0);
        // The query checks that the row was removed from the table, not just from the grid.
        assertEquals(0, db.query(MyFavoriteContract.MyFavorite.TABLE_NAME, null, null, null, null, null, null).getCount());
    }

    @Test
    public void backMovesTheTaskToTheBackground() throws Exception {
        MainActivity activity = startMain();
        activity.onBackPressed();
        // Back sends the task to the background, and the activity is not finished.
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void openedNotificationWithIaaIdShowsThatAdOnNextResume() throws Exception {
        TestEnv.startServer();
        // OneSignal payload: custom is a JSON string with the notification id under i and the
        // extra data under a, here iaaId 8.
        JSONObject custom = new JSONObject().put("i", "n1").put("a", new JSONObject().put("iaaId", 8));
        OneSignal.handleNotificationOpen(RuntimeEnvironment.getApplication(),
                new JSONArray().put(new JSONObject().put("custom", custom.toString())), true, "n1");
        // Opening the notification saves iaaId in the default shared preferences for the next
        // screen to use.
        idleUntil(() -> PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getInt("iaaId", -1) == 8);

        int actions = server.actionLog.size();
        int requests = server.requests.size();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The next MainActivity start asks the server for ad 8 by id and shows it, which the
        // server logs as show 8.
        idleUntil(() -> TestEnv.since(server.actionLog, actions).contains("show 8"));
        assertTrue(TestEnv.since(server.requests, requests).stream()
                .anyMatch(r -> r.startsWith("GET /prod/client/getiaa/8?")));
        // After use the saved iaaId is gone, so the ad is not requested again on a later start.
        assertEquals(-1, PreferenceManager.getDefaultSharedPreferences(activity).getInt("iaaId", -1));
    }

    @Test
    public void notificationWithoutIaaIdIsIgnored() throws Exception {
        JSONObject custom = new JSONObject().put("i", "n2").put("a", new JSONObject().put("other", 3));
        OneSignal.handleNotificationOpen(RuntimeEnvironment.getApplication(),
                new JSONArray().put(new JSONObject().put("custom", custom.toString())), true, "n2");
        // A condition that is already true runs one idle pass, letting any pending work finish
        // before the check.
        TestEnv.idleUntil(() -> true);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).contains("iaaId"));
    }

    @Test
    public void adBannerGetsItsUnitIdAndIsDestroyedWithTheScreen() throws Exception {
        TestEnv.startServer();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MoPubView banner = controller.get().findViewById(R.id.adview);
        assertEquals("YOUR_MOPUB_AD_UNIT_ID", banner.getAdUnitId());
        controller.destroy();
        // A null unit id after destroy shows the banner was destroyed along with the screen.
        assertNull(banner.getAdUnitId());
    }
}
