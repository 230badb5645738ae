/*
 * Stand-in for Google Play services' com.google.android.gms.common.GoogleApiAvailability. The
 * stand-in Play services (these stubs) ship with the app, so they are always available.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.util.Log;

public class GoogleApiAvailability {

    private static final String TAG = "GoogleApiAvailability";
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /** The services these stand-ins provide are built into the app: always SUCCESS. */
    public int isGooglePlayServicesAvailable(Context context) {
        Log.i(TAG, "Play services stand-in present for " + context.getPackageName());
        return ConnectionResult.SUCCESS;
    }

    /** A dialog telling the user the services are unusable; null for SUCCESS (nothing to tell). */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        if (errorCode == ConnectionResult.SUCCESS) {
            return null;
        }
        Log.w(TAG, "error dialog for code " + errorCode + " (request " + requestCode + ")");
        return new AlertDialog.Builder(activity)
                .setTitle("Google Play services")
                .setMessage("Google Play services are unavailable (error " + errorCode + ").")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
