/*
 * Robolectric tests of ViewWallpaperDetailActivity, run against the local HTTP server that TestEnv
 * starts once and shares across tests. Each test builds the activity from an Intent carrying an
 * ImageInfo whose URLs point at that server. It then drives the activity through clicks, menu
 * items or onActivityResult and checks views, dialogs, started intents, the WallpaperManager
 * shadow, files or the favourites database. Image URLs carry a nanoTime query, so each test asks
 * for URLs that no earlier test fetched. The @After step waits until the server's request list
 * stops growing, so late requests don't land in the next test's checks.
 */
package com.synelix.wallpaper;

import static com.synelix.wallpaper.TestEnv.base;
import static com.synelix.wallpaper.TestEnv.find;
import static com.synelix.wallpaper.TestEnv.idleUntil;
import static com.synelix.wallpaper.TestEnv.server;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWallpaperManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ViewWallpaperDetailActivityTest {

    @Before
    public void startServer() throws Exception {
        // TestEnv.startServer does nothing after its first call, so every test shares one server
        // and one base URL; it must run before any base() call, which reads the system property it
        // sets.
        TestEnv.startServer();
    }

    @After
    public void settle() throws Exception {
        // Runs idle rounds of 10 × 50 ms until one round adds no request to server.requests;
        // without it, a download still running could be recorded during the next test.
        TestEnv.settle();
    }

    /** Image URLs unique to each call, so that no cache of an earlier test serves them. */
    private static ImageInfo info(String imageUrl) {
        // The server paints img/<six hex digits>/<w>x<h>.jpg as a solid JPEG of that colour and
        // size, so every image here is 3A7BD5 at the size in its name.
        String img = base() + "img/3A7BD5/";
        // The server matches only the path, so the ?n= query changes the URL seen by image caches
        // and by requested() but not the picture served.
        String nonce = "?n=" + System.nanoTime();
        return new ImageInfo("stub", imageUrl, "Ann Lee", "101", img + "300x400.jpg", base() + "author/101",
                img + "96x96.jpg" + nonce, img + "1440x2560.jpg" + nonce);
    }

    private static ViewWallpaperDetailActivity open(ImageInfo info) {
        // setup() takes the activity through create, start and resume, so its views are laid out
        // and its first requests already started when open returns.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewWallpaperDetailActivity.class)
                .putExtra(MainActivity.IMAGE_INFO_KEY, info);
        return Robolectric.buildActivity(ViewWallpaperDetailActivity.class, intent).setup().get();
    }

    private static ViewWallpaperDetailActivity open() {
        // The ?w= value makes the main image URL unique; shareSendsTheImageUrlWithoutItsQuery
        // relies on this query being present.
        return open(info(base() + "img/3A7BD5/1080x1920.jpg?w=" + System.nanoTime()));
    }

    private static boolean requested(String url) {
        return server.requests.contains("GET " + url.substring(url.indexOf("/prod/")));
    }

    private static boolean shows(Activity activity, String text) {
        // Matches a TextView whose whole text equals the given string, anywhere under the decor
        // view, which includes snackbars attached there.
        return find(activity.getWindow().getDecorView(), TextView.class, text) != null;
    }

    private static int centreColour(ImageView view) {
        // Throws ClassCastException unless the view's drawable is a BitmapDrawable. A 96×96 bitmap
        // is sampled at pixel (48, 48).
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    private static String browserUrl() {
        // Links open in a dialog holding a WebView, so the URL is read from the WebView in the
        // most recently created dialog.
        return shadowOf(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class, null)).getLastLoadedUrl();
    }

    @Test
    public void detailShowsAuthorImagesLinksAndReturnsCancelledOnUp() throws Exception {
        ImageInfo info = info(base() + "img/3A7BD5/1080x1920.jpg?w=" + System.nanoTime());
        ViewWallpaperDetailActivity activity = open(info);
        assertEquals("Ann Lee", ((TextView) activity.findViewById(R.id.authorNameTextView)).getText().toString());
        // The author name is set at creation, but the images load in the background, so the test
        // waits until both unique URLs reach the server.
        idleUntil(() -> requested(info.getAuthorProfileImageUrl()) && requested(info.getImageUrl()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.show_license_btn).getVisibility());
        AppBarLayout appBar = activity.findViewById(R.id.app_bar);
        activity.findViewById(R.id.iv_scrolldown).performClick();
        // Advancing the clock by one second lets the collapse animation finish. A fully collapsed
        // bar has a top offset equal to minus its total scroll range.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(-appBar.getTotalScrollRange(), ((AppBarLayout.Behavior) ((CoordinatorLayout.LayoutParams)
                appBar.getLayoutParams()).getBehavior()).getTopAndBottomOffset());

        activity.findViewById(R.id.authorProtfolioUrlTextView).performClick();
        assertEquals(base() + "author/101", browserUrl());
        TextView license = activity.findViewById(R.id.licenseTextView);
        // The spans are in text order: the first links to the licence page and the second to the
        // public-domain dedication, as the following asserts pin.
        ClickableSpan[] links = ((Spanned) license.getText()).getSpans(0, license.getText().length(), ClickableSpan.class);
        links[0].onClick(license);
        assertEquals("https://unsplash.com/license", browserUrl());
        links[1].onClick(license);
        assertEquals("https://creativecommons.org/publicdomain/zero/1.0/", browserUrl());
        ForegroundColorSpan linkColour = ((Spanned) license.getText()).getSpans(0, license.getText().length(), ForegroundColorSpan.class)[0];
        assertEquals(0xFF, Color.alpha(linkColour.getForegroundColor()));

        // Calls the handler directly with the Up item's id, with no toolbar click involved.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void licenseButtonShowsForTheFirstTwentyOpeningsOnly() {
        ViewWallpaperDetailActivity first = open();
        // getPreferences is keyed by the activity class, so every later instance reads this count.
        // commit() writes it before the next open() runs.
        first.getPreferences(Context.MODE_PRIVATE).edit().putInt(ViewWallpaperDetailActivity.LICENSE_CLICK_TIMES, 19).commit();
        // With the count at 19, one more opening still shows the button and the one after hides
        // it, which pins where the limit falls.
        assertEquals(View.VISIBLE, open().findViewById(R.id.show_license_btn).getVisibility());
        assertEquals(View.GONE, open().findViewById(R.id.show_license_btn).getVisibility());
    }

    /** Keeps the desired size that the home screen suggests on a device; Robolectric's service drops it. */
    @Implements(WallpaperManager.class)
    public static class DesiredSizeShadow extends ShadowWallpaperManager {
        /**
         * Width and height start at 0, so a test that never calls suggestDesiredDimensions reads a
         * desired size of 0×0.
         */
        private int width;
        private int height;

        @Implementation
        protected void suggestDesiredDimensions(int minimumWidth, int minimumHeight) {
            width = minimumWidth;
            height = minimumHeight;
        }

        @Implementation
        protected int getDesiredMinimumWidth() {
            return width;
        }

        @Implementation
        protected int getDesiredMinimumHeight() {
            return height;
        }
    }

    @Test
    @Config(shadows = DesiredSizeShadow.class)
    public void setWallpaperCropsTheDownloadToTheDesiredSize() throws Exception {
        ViewWallpaperDetailActivity activity = open();
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(activity);
        // Goes through DesiredSizeShadow, which keeps 480×800 so that the activity can read it
        // back.
        wallpaperManager.suggestDesiredDimensions(480, 800);
        activity.findViewById(R.id.fab).performClick();
        idleUntil(() -> shows(activity, activity.getString(R.string.custom_setup_success)));
        Bitmap wallpaper = shadowOf(wallpaperManager).getBitmap(WallpaperManager.FLAG_SYSTEM);
        // The download URL asks for 1440×2560, so these asserts show the image was resized to the
        // desired size rather than stored as downloaded.
        assertEquals(480, wallpaper.getWidth());
        assertEquals(800, wallpaper.getHeight());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0xFFFFFFFF, centreColour(activity.findViewById(R.id.fab)));
    }

    /** A wallpaper service that cannot store the image. */
    @Implements(WallpaperManager.class)
    public static class FailingSetShadow extends DesiredSizeShadow {
        /**
         * Only the one-argument setBitmap is replaced; the desired-size methods come from
         * DesiredSizeShadow.
         */
        @Implementation
        protected void setBitmap(Bitmap bitmap) throws IOException {
            throw new IOException("no room");
        }
    }

    @Test
    @Config(shadows = FailingSetShadow.class)
    public void failedDownloadOrSetClosesTheProgressAndLetsTheUserRetry() throws Exception {
        // "nothere" has seven letters, so the img pattern's six word characters don't match and
        // the server answers 404 for every URL of this ImageInfo.
        String missing = base() + "img/nothere/1x1.jpg";
        // The first activity fails at download. The second downloads a real image, so its failure
        // comes from FailingSetShadow.setBitmap.
        ViewWallpaperDetailActivity[] activities = {open(new ImageInfo("stub", missing, "Ann Lee", "101", missing, missing, missing, missing)), open()};
        WallpaperManager.getInstance(activities[1]).suggestDesiredDimensions(480, 800);
        for (ViewWallpaperDetailActivity activity : activities) {
            View fab = activity.findViewById(R.id.fab);
            fab.performClick();
            // The FAB is disabled while work is running and must be enabled again once the
            // progress dialog closes, whichever step failed.
            assertFalse(fab.isClickable());
            idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
            assertTrue(fab.isClickable());
        }
    }

    @Test
    public void downloadSavesTheImageThenTheSameButtonViewsIt() throws Exception {
        // The download is written to external storage, which this test marks as mounted first.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ViewWallpaperDetailActivity activity = open();
        ImageView button = activity.findViewById(R.id.wallpaperDownloadOrViewButtonImageView);
        button.performClick();
        // The name is built from the source and id_in_source given by info(): "stub" and "101".
        File file = new File(Environment.getExternalStorageDirectory(), "Wallpapers/stub_101.jpg");
        idleUntil(() -> shows(activity, activity.getString(R.string.downloadComplete)));
        byte[] jpeg = Files.readAllBytes(file.toPath());
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the saved file holds the encoded JPEG.
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8}, new byte[]{jpeg[0], jpeg[1]});
        assertEquals(0xFF2EA043, centreColour(button));

        // After a completed download, the same button fires ACTION_VIEW on the saved file instead
        // of downloading again.
        button.performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(file), view.getData());
    }

    @Test
    public void failedDownloadOffersRetry() throws Exception {
        // The main image URL 404s, as in the retry test above; the other URLs in info() still
        // load.
        ViewWallpaperDetailActivity activity = open(info(base() + "img/nothere/1x1.jpg"));
        activity.findViewById(R.id.wallpaperDownloadOrViewButtonImageView).performClick();
        idleUntil(() -> shows(activity, activity.getString(R.string.downloadImageFail)));
        assertNotNull(find(activity.getWindow().getDecorView(), Button.class, activity.getString(R.string.retry)));
        assertFalse(activity.isOriginalImageDownloaded());
    }

    @Test
    public void shareSendsTheImageUrlWithoutItsQuery() {
        ViewWallpaperDetailActivity activity = open();
        find(activity.getWindow().getDecorView(), Button.class, activity.getString(R.string.share)).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The share button starts a chooser, and the ACTION_SEND intent sits in the chooser's
        // EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The image URL ".../1080x1920.jpg?w=<nanoTime>" is sent with its query cut off, followed
        // directly by the shared_from_app string.
        assertEquals(base() + "img/3A7BD5/1080x1920.jpg" + activity.getString(R.string.shared_from_app),
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void favoriteButtonTogglesTheStoredRow() {
        ViewWallpaperDetailActivity activity = open();
        // The database is opened before the click and queried after it, which shows the click
        // writes the row synchronously.
        SQLiteDatabase db = new MyFavoriteOpenHelper(activity).getReadableDatabase();
        activity.findViewById(R.id.wallpaperMyFavoriteImageView).performClick();
        assertEquals(1, db.query("myfavorite", null, "id_in_source = ?", new String[]{"101"}, null, null, null).getCount());

        // A fresh instance reads the stored row, so its button starts in the favourite colour; one
        // click deletes the row and switches the colour.
        ViewWallpaperDetailActivity reopened = open();
        ImageView button = reopened.findViewById(R.id.wallpaperMyFavoriteImageView);
        assertEquals(0xFFE53935, centreColour(button));
        button.performClick();
        assertEquals(0, db.query("myfavorite", null, null, null, null, null, null).getCount());
        assertEquals(0xFFB0B0B0, centreColour(button));
    }

    @Test
    public void cropResultsShowTheirSnackbar() throws Exception {
        ViewWallpaperDetailActivity activity = open();
        // -1 is Activity.RESULT_OK. Each pair lists a result code and the string its snackbar must
        // show.
        int[][] results = {{-1, R.string.custom_setup_success}, {ViewWallpaperDetailActivity.RESULT_CROP_SAVE, R.string.custom_crop_save},
                {ViewWallpaperDetailActivity.RESULT_CROP_SAVE_CANCEL, R.string.custom_crop_save_fail}};
        for (int[] result : results) {
            // onActivityResult is called directly with the crop request code, so no crop activity
            // runs. Each loop pass waits for its own text, since earlier snackbars may still be on
            // screen.
            activity.onActivityResult(ViewWallpaperDetailActivity.CROP_REQUEST_CODE, result[0], null);
            idleUntil(() -> shows(activity, activity.getString(result[1])));
        }
    }
}
