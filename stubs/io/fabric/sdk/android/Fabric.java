/*
 * Stand-in for Fabric's kit loader (io.fabric.sdk.android), which is not served at the version the
 * app calls. It only records which kits the app starts, in android.util.Log under "Fabric".
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    /** Marks what can be started with Fabric.with. */
    public interface Kit {
    }

    public static void with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            Log.i("Fabric", "started " + kit.getClass().getSimpleName() + " for " + context.getPackageName());
        }
    }
}
