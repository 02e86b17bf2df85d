/*
 * Stand-in for Crashlytics Answers (com.crashlytics.android.answers), which is not served at the
 * version the app calls. Each custom event goes to android.util.Log under "Answers".
 */
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {
    private static final Answers INSTANCE = new Answers();

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logCustom(CustomEvent event) {
        Log.i("Answers", event.toString());
    }
}
