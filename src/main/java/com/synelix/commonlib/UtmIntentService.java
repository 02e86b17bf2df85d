/*
 * Handles a UTM string delivered in an intent on the IntentService worker thread. It saves the
 * string to the library's private shared preferences, then calls CommonLib.ProcessRegister.
 * Intents that are null or that lack the utmString extra are ignored without writing anything.
 */
package com.synelix.commonlib;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public class UtmIntentService extends IntentService {
    private final String systemUrl = "https://commonlib-api.example/prod/client/fillutminfo";

    public UtmIntentService() {
        // Used to name the worker thread, important only for debugging.
        super("UtmIntentService");
    }

    /*
     * Stores the UTM string passed in the intent and registers the client again.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        Log.v("UtmIntentService", "onHandleIntent");

        if (intent != null) {
            String utmString = intent.getStringExtra("utmString");
            if (utmString != null) {
                Log.v("UtmIntentService", "onHandleIntent utmString = " + utmString);

                Context context = getApplicationContext();
                SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.lib_shared_pref_name),
                        Context.MODE_PRIVATE);
                // commit writes synchronously rather than in the background, so the value is
                // already stored before CommonLib.ProcessRegister runs on the next line.
                sharedPref.edit().putString(context.getString(R.string.pref_key_UTM_String), utmString).commit();
                CommonLib.ProcessRegister(this);
            }
        }

    }
}
