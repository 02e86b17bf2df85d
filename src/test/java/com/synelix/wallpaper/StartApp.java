package com.synelix.wallpaper;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app as Android would (MainApplication, then the launcher activity) against the
 * stand-in server, waits for the grid's thumbnails and saves a screenshot in target/. Not part of
 * the test suite: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        MainActivity activity = TestEnv.startMain();
        final RecyclerView grid = activity.findViewById(R.id.thumbnailRecyclerView);
        TestEnv.idleUntil(() -> ((ImageView) grid.getChildAt(grid.getChildCount() - 1).findViewById(R.id.thumbnailCardImageView)).getDrawable() != null);
        Thread.sleep(600);
        TestEnv.idleUntil(() -> true);
        View root = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        try (OutputStream out = new FileOutputStream("target/screenshot.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("The grid holds " + grid.getAdapter().getItemCount() + " wallpapers; screenshot: target/screenshot.png");
    }
}
