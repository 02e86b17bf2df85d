/*
 * Requests the base URL with the category number appended and parses the response on a background
 * thread. The result is then passed to the listener on the main thread. A listener must be given
 * at construction, because onPostExecute calls it without a null check.
 */
package com.synelix.wallpaper.asynctasks;

import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.synelix.wallpaper.ImageInfo;
import com.synelix.wallpaper.MyLog;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

/**
 * Fetches the image list for a category as a JSON array of ImageInfo. On a server error, I/O
 * failure or a body that is no such array the listener receives null.
 */
public class GetImageListAsyncTask extends AsyncTask<Void, Void, ImageInfo[]> {

    /**
     * Comes from the system property if it is set, otherwise the default. The category is appended
     * with no separator, so category 3 adds "3" after the trailing slash.
     */
    final String aws_url = System.getProperty("wallpaper.api.url", "https://api.wallpaper.example/prod/");

    private OnTaskCompleted listener;
    private int category = 0;

    public interface OnTaskCompleted {
        void onImageListBack(ImageInfo[] imageInfoArray);
    }

    public GetImageListAsyncTask(OnTaskCompleted listener, int category) {
        this.listener = listener;
        this.category = category;
    }

    @Override
    protected void onPostExecute(ImageInfo[] imageInfoArray) {
        super.onPostExecute(imageInfoArray);
        // Called for failures too, with a null array.
        listener.onImageListBack(imageInfoArray);
    }

    @Override
    protected ImageInfo[] doInBackground(Void... voids) {

        ImageInfo[] list = null;

        // Each task builds its own client, so nothing is shared between requests.
        OkHttpClient client = new OkHttpClient();

        Request request = new Request.Builder()
            .url(
                aws_url  +
                Integer.toString(category)
            )
            .build();

        String serverResponseString = null;

        try {
            Response response = client.newCall(request).execute();
            // For a non-success status the body is closed unread and null is returned.
            if (!response.isSuccessful()){
                Log.d("ImageList", "server response error.");
                MyLog.WriteLog("Server Response Error");
                response.body().close();
                return list;
            }

            // Reads the whole body as one string. An IOException here or in execute leaves it
            // null, which leads to the log branch below.
            serverResponseString = response.body().string();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (serverResponseString != null) {
            Log.d("ImageList", "server response not null.");
            Gson gson = new Gson();
            try {
                // A JsonParseException leaves list null, the same result as a network failure.
                list = gson.fromJson(serverResponseString, ImageInfo[].class);
            } catch (JsonParseException e) {
                e.printStackTrace();
            }
        } else {
            Log.e("ImageList", "null server response.");
        }

        return list;
    }
}
