/*
 * Stand-in for Crashlytics (com.crashlytics.android), which is not served at the version the app
 * calls. Breadcrumbs go to android.util.Log under "Crashlytics".
 */
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Fabric;

public class Crashlytics implements Fabric.Kit {
    public static void log(String msg) {
        Log.i("Crashlytics", msg);
    }
}
