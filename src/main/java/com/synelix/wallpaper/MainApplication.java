/*
 * Sets up crash reporting, the Fresco image pipeline, Flurry analytics and OneSignal push once per
 * process, attaching `WallpaperNotificationOpenedHandler` to OneSignal. Also holds a single
 * process-wide `Bitmap` in a static field, read and written through static accessors.
 */
package com.synelix.wallpaper;

import android.app.Application;
import android.graphics.Bitmap;

import com.crashlytics.android.Crashlytics;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.flurry.android.FlurryAgent;
import com.onesignal.OneSignal;

import io.fabric.sdk.android.Fabric;

public class MainApplication extends Application {

    private final String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";
    /**
     * Static, so the bitmap stays referenced for the life of the process until it is replaced or
     * set to null.
     */
    private static Bitmap thumbnailBitmap;

    public static Bitmap getThumbnailBitmap() {
        return thumbnailBitmap;
    }

    public static void setThumbnailBitmap(Bitmap newThumbnailBitmap){
        thumbnailBitmap = newThumbnailBitmap;
    }

    /**
     * True when the slot holds a non-null `Bitmap`.
     */
    public static boolean isThumbnailBitmapExist(){
        return (thumbnailBitmap == null) ? false : true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Fabric.with(this, new Crashlytics());

        // Fresco must be initialized before any of its drawee views are inflated, so it is set up
        // in `Application.onCreate`.
        Fresco.initialize(this);

        new FlurryAgent.Builder()
                .withLogEnabled(false)
                .build(this, FLURRY_API_KEY);

        // OneSignal Initialization
        OneSignal.startInit(this)
                .setNotificationOpenedHandler(new WallpaperNotificationOpenedHandler(this))
                .init();
    }

}
