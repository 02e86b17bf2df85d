/*
 * Sets the first bitmap given to execute as the system wallpaper on a background thread. The
 * outcome goes to an optional listener on the main thread.
 */
package com.synelix.wallpaper.asynctasks;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.io.IOException;

public class SetWallpaperAsyncTask extends AsyncTask<Bitmap, Void, Boolean> {

    public interface OnTaskCompleted {
        void onTaskCompleted(Boolean success);
    }
    Context myContext;
    private OnTaskCompleted listener;

    public SetWallpaperAsyncTask(Context context, OnTaskCompleted listener) {
        myContext = context;
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(Boolean b) {
        super.onPostExecute(b);
        if (listener != null) {
            listener.onTaskCompleted(b);
        }
    }

    @Override
    protected Boolean doInBackground(Bitmap... bitmaps) {
        // Stays false unless setBitmap returns normally.
        Boolean b = false;
        WallpaperManager wpm = WallpaperManager.getInstance(myContext);
        try {
            // Only the first argument is used, so execute must be passed at least one bitmap.
            wpm.setBitmap(bitmaps[0]);
            b = true;

        } catch (IOException e) {
            e.printStackTrace();
            b = false;
        }

        return b;
    }
}
