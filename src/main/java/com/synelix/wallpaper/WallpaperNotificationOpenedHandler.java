/*
 * Copies an iaaId number from an opened push notification's extra data into the app's default
 * shared preferences, and stores nothing when the payload lacks that key.
 */
package com.synelix.wallpaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.onesignal.OSNotificationAction;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;

import org.json.JSONObject;

public class WallpaperNotificationOpenedHandler implements OneSignal.NotificationOpenedHandler{

    Context context;

    public WallpaperNotificationOpenedHandler(Context context){

        this.context = context;
    }

    @Override
    public void notificationOpened(OSNotificationOpenResult result){

        OSNotificationAction.ActionType actionType = result.action.type;
        JSONObject data = result.notification.payload.additionalData;

        if( data != null){
            // -1 marks a missing or non-numeric key, so only a real id overwrites the stored
            // value.
            int iaaId = data.optInt("iaaId", -1);

            if(iaaId != -1){
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                sp.edit().putInt("iaaId", iaaId).apply();
            }
        }

    }
}
