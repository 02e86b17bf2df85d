/*
 * Sends each named event to both Flurry and Crashlytics Answers, with no attribute, one attribute
 * or a list of attributes. Each attribute is added to a `CustomEvent` for Answers and to a string
 * map for Flurry.
 */
package com.synelix.wallpaper;

import android.util.Pair;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MyLog {
    public static void WriteLog(String recordName){
        FlurryAgent.logEvent(recordName);
        Answers.getInstance().logCustom(new CustomEvent(recordName));
    }
    /**
     * One key and value are sent to both services.
     */
    public static void WriteLog(String recordName, String keyFirst, String valueFirst){
        CustomEvent myEvent = new CustomEvent(recordName);
        Map<String, String> articleParams = new HashMap<>();
        myEvent.putCustomAttribute(keyFirst, valueFirst);
        articleParams.put(keyFirst, valueFirst);
        FlurryAgent.logEvent(recordName, articleParams);
        Answers.getInstance().logCustom(myEvent);
    }
    /**
     * An empty list sends the event without attributes. If a key repeats, the map keeps its last
     * value.
     */
    public static void WriteLog(String recordName, ArrayList<Pair<String, String>> array){
        CustomEvent myEvent = new CustomEvent(recordName);
        Map<String, String> articleParams = new HashMap<>();
        for(int i=0; i < array.size(); i++){
            myEvent.putCustomAttribute(array.get(i).first,array.get(i).second);
            articleParams.put(array.get(i).first,array.get(i).second);
        }
        FlurryAgent.logEvent(recordName, articleParams);
        Answers.getInstance().logCustom(myEvent);
    }
}
