package com.synelix.commonlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Entry point of the helper library: registers the client, keeps the server's config, fetches and
 * shows in-app ads (IAA) and asks for a rating once the app has been in front long enough. State is
 * kept in the shared preferences named by R.string.lib_shared_pref_name.
 */
public class CommonLib {

    public interface CommonLibIAACallback {
        /**
         * Called once an ad's image is saved.
         * @param imagePath file of the ad's image.
         * @param uriString what the ad opens when tapped.
         */
        void onGetIAA(String imagePath, String uriString);
    }

    private static final String PREF_REGISTERED = "registered";
    private static final String PREF_CONFIG = "config";
    /** Milliseconds in front left before the rate-app prompt; taken from the config when absent. */
    private static final String PREF_RATE_COUNTDOWN_LEFT = "rate_app_countdown_left";
    private static final String PREF_RATE_STOPPED = "rate_app_stopped";

    private static boolean rateAppEnabled;
    private static boolean iaaEnabled;
    private static long foregroundSince = -1;

    /** The ad fetched last and not shown yet; iaaImagePath is null when there is none. */
    private static int iaaId;
    private static String iaaImagePath;
    private static String iaaUri;
    private static String iaaClickUrl;

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(context.getString(R.string.lib_shared_pref_name), Context.MODE_PRIVATE);
    }

    /**
     * uuid (the device's ANDROID_ID) and appId, which every request carries, then the given name and
     * value pairs; a null value is left out.
     */
    private static JSONObject clientParams(Context context, Object... pairs) {
        JSONObject params = new JSONObject();
        try {
            params.put("uuid", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
            params.put("appId", context.getPackageName());
            for (int i = 0; i < pairs.length; i += 2) {
                params.put((String) pairs[i], pairs[i + 1]);
            }
        } catch (JSONException e) {
            Log.e("CommonLib", "clientParams", e);
        }
        return params;
    }

    public static void init(Activity activity, boolean enableRateApp, boolean enableIaa) {
        rateAppEnabled = enableRateApp;
        iaaEnabled = enableIaa;
        final Context context = activity.getApplicationContext();
        if (!getPrefs(context).getBoolean(PREF_REGISTERED, false)) {
            ProcessRegister(context);
        }
        new InternetHelper.GetConfig(new InternetHelper.GetConfig.AsyncResponse() {
            @Override
            public void processConfig(JSONObject jsonResponse) {
                Log.v("CommonLib", "config = " + jsonResponse);
                getPrefs(context).edit().putString(PREF_CONFIG, jsonResponse.toString()).apply();
            }
        }).execute(context, clientParams(context));
    }

    /**
     * Registers this client, with the UTM string when one has been saved.
     */
    public static void ProcessRegister(Context context) {
        final Context appContext = context.getApplicationContext();
        String utmString = getPrefs(appContext).getString(appContext.getString(R.string.pref_key_UTM_String), null);
        new InternetHelper.Register(new InternetHelper.Register.AsyncResponse() {
            @Override
            public void processCallBack(JSONObject jsonResponse) {
                getPrefs(appContext).edit().putBoolean(PREF_REGISTERED, jsonResponse.optBoolean("registered")).apply();
            }
        }).execute(appContext, clientParams(appContext, "utmString", utmString));
    }

    /**
     * Asks the server for the next ad for this client.
     * @param isTest sent to the server as isTest.
     * @param placement sent to the server as placement; null sends none.
     */
    public static void getIaa(Activity activity, boolean isTest, String placement, final CommonLibIAACallback callback) {
        if (!iaaEnabled) {
            return;
        }
        final Context context = activity.getApplicationContext();
        new InternetHelper.GetIaaInfoTask(new InternetHelper.GetIaaInfoTask.AsyncResponse() {
            @Override
            public void processIaaInfo(JSONObject jsonResponse) {
                keepIaa(context, jsonResponse, callback);
            }
        }).execute(context, clientParams(context, "isTest", isTest, "placement", placement));
    }

    public static void getIaaWithId(Activity activity, int id, final CommonLibIAACallback callback) {
        if (!iaaEnabled) {
            return;
        }
        final Context context = activity.getApplicationContext();
        new InternetHelper.GetIAAWithIdTask(new InternetHelper.GetIAAWithIdTask.AsyncResponse() {
            @Override
            public void processIaa(JSONObject jsonResponse) {
                keepIaa(context, jsonResponse, callback);
            }
        }).execute(context, id);
    }

    /**
     * Downloads the image of the ad in the answer into the cache folder and keeps the ad. An answer
     * without an ad does nothing.
     */
    private static void keepIaa(final Context context, JSONObject jsonResponse, final CommonLibIAACallback callback) {
        final JSONObject iaa = jsonResponse.optJSONObject("iaa");
        if (iaa == null) {
            Log.v("CommonLib", "no IAA in " + jsonResponse);
            return;
        }
        final int id = iaa.optInt("id");
        ImageRequest request = new ImageRequest(iaa.optString("imageUrl"), new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap bitmap) {
                File file = new File(context.getCacheDir(), "iaa_" + id + ".png");
                try (OutputStream out = new FileOutputStream(file)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                } catch (IOException e) {
                    Log.e("CommonLib", "cannot save the IAA image", e);
                    return;
                }
                iaaId = id;
                iaaImagePath = file.getPath();
                iaaUri = iaa.optString("uri");
                iaaClickUrl = iaa.optString("clickUrl");
                callback.onGetIAA(iaaImagePath, iaaUri);
            }
        }, 0, 0, ImageView.ScaleType.CENTER_INSIDE, Bitmap.Config.ARGB_8888, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("CommonLib", "cannot download the IAA image", error);
            }
        });
        MySingleton.getInstance(context).addToRequestQueue(request);
    }

    private static void logAction(Context context, int id, String action) {
        new InternetHelper.ActionLog().execute(context, clientParams(context, "iaaId", id, "action", action));
    }

    /**
     * Shows the kept ad once in a dialog; tapping its image counts a click and opens its uri.
     * @param onDismissListener called when the dialog closes; may be null.
     * @param canceledOnTouchOutside whether a touch outside the dialog closes it.
     */
    public static void showIaa(final Activity activity, DialogInterface.OnDismissListener onDismissListener,
                               boolean canceledOnTouchOutside) {
        if (iaaImagePath == null) {
            return;
        }
        final int id = iaaId;
        final String uri = iaaUri;
        final String clickUrl = iaaClickUrl;
        ImageView imageView = new ImageView(activity);
        imageView.setImageBitmap(BitmapFactory.decodeFile(iaaImagePath));
        iaaImagePath = null;

        final AlertDialog dialog = new AlertDialog.Builder(activity).setView(imageView).create();
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        dialog.setOnDismissListener(onDismissListener);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logAction(activity, id, "click");
                new InternetHelper.UrlClickTask(clickUrl).execute(activity);
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
                dialog.dismiss();
            }
        });
        dialog.show();
        logAction(activity, id, "show");
    }

    public static void updateRateAppCountdownOnStart(final Activity activity) {
        foregroundSince = SystemClock.elapsedRealtime();
        final SharedPreferences prefs = getPrefs(activity);
        if (!rateAppEnabled || prefs.getBoolean(PREF_RATE_STOPPED, false)
                || prefs.getLong(PREF_RATE_COUNTDOWN_LEFT, configCountdown(prefs)) > 0) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.rate_app_title)
                .setMessage(R.string.rate_app_message)
                .setPositiveButton(R.string.rate_app_rate, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        prefs.edit().putBoolean(PREF_RATE_STOPPED, true).apply();
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + activity.getPackageName())));
                    }
                })
                .setNeutralButton(R.string.rate_app_later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        prefs.edit().remove(PREF_RATE_COUNTDOWN_LEFT).apply();
                    }
                })
                .setNegativeButton(R.string.rate_app_never, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        prefs.edit().putBoolean(PREF_RATE_STOPPED, true).apply();
                    }
                })
                .show();
    }

    public static void updateRateAppCountdownOnStop(Activity activity) {
        SharedPreferences prefs = getPrefs(activity);
        long countdown = prefs.getLong(PREF_RATE_COUNTDOWN_LEFT, configCountdown(prefs));
        if (foregroundSince < 0 || countdown == Long.MAX_VALUE) {
            return;
        }
        countdown -= SystemClock.elapsedRealtime() - foregroundSince;
        foregroundSince = -1;
        prefs.edit().putLong(PREF_RATE_COUNTDOWN_LEFT, countdown).apply();
    }

    /**
     * The config's rateAppCountdown in milliseconds; with no config yet, a countdown that never runs
     * out.
     */
    private static long configCountdown(SharedPreferences prefs) {
        try {
            return new JSONObject(prefs.getString(PREF_CONFIG, "")).getLong("rateAppCountdown") * 1000;
        } catch (JSONException e) {
            return Long.MAX_VALUE;
        }
    }
}
