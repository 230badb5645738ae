/*
 * Stand-in for Fabric's io.fabric.sdk.android.Fabric: logs the kits it is given instead of
 * starting them against Fabric's servers.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    private static final String TAG = "Fabric";

    public static void with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            Log.i(TAG, "with " + kit.getClass().getName() + " for " + context.getPackageName());
        }
    }
}
