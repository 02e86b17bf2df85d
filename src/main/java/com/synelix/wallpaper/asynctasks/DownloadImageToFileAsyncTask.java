/*
 * An OkHttp call runs synchronously inside doInBackground and fetches only urls[0]; any further
 * URLs passed to execute are ignored. A non-successful status, or a directory that neither exists
 * nor can be made, ends with DOWNLOAD_FAILED before the target file is opened. Otherwise the body
 * is copied in 8 KiB chunks. Any IOException deletes the target file and also reports failure.
 * onPostExecute hands the Integer code to the listener.
 */
package com.synelix.wallpaper.asynctasks;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.IntDef;
import android.util.Log;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Downloads one URL into directory/fileName, creating the directory. The listener gets
 * DOWNLOAD_SUCCESS or DOWNLOAD_FAILED on the main thread.
 */
public class DownloadImageToFileAsyncTask extends AsyncTask<String, Void, Integer> {

    public static final int DOWNLOAD_SUCCESS = 0;
    public static final int DOWNLOAD_FAILED = 1;

    /**
     * SOURCE retention keeps this annotation out of the class files, so it only lets lint check
     * that callers pass one of the two codes; nothing enforces it at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({DOWNLOAD_SUCCESS, DOWNLOAD_FAILED})
    public @interface ImageDownloadResult {}

    public interface OnTaskCompleted {
        void onTaskCompleted(@ImageDownloadResult int downloadSuccess);
    }

    private final File directory;
    private final String fileName;
    private final OnTaskCompleted listener;

    public DownloadImageToFileAsyncTask(Context context, File directory, String fileName, OnTaskCompleted listener) {
        this.directory = directory;
        this.fileName = fileName;
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        // The Integer is unboxed here; each path through doInBackground that returns gives one of
        // the two constants, so it is not null.
        listener.onTaskCompleted(result);
    }

    @Override
    protected Integer doInBackground(String... urls) {
        File file = new File(directory, fileName);
        try {
            Response response = new OkHttpClient().newCall(new Request.Builder().url(urls[0]).build()).execute();
            // The status is checked first, and mkdirs runs only when the directory is missing;
            // mkdirs returning false ends the task with no file created.
            if (!response.isSuccessful() || (!directory.isDirectory() && !directory.mkdirs())) {
                Log.d("DownloadImage", "cannot download " + urls[0] + " into " + directory);
                // The unread body is closed on this early return so the connection is released.
                response.body().close();
                return DOWNLOAD_FAILED;
            }
            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // read returns -1 at the end of the body; only the n bytes read each time are
                // written, so a short last chunk is not padded.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            }
            return DOWNLOAD_SUCCESS;
        } catch (IOException e) {
            e.printStackTrace();
            // A partly written file would count as downloaded later.
            file.delete();
            return DOWNLOAD_FAILED;
        }
    }
}
