/*
 * Stand-in for the Facebook Android SDK's com.facebook.FacebookSdk: holds the application context
 * the SDK is initialized with.
 */
package com.facebook;

import android.content.Context;
import android.util.Log;

public final class FacebookSdk {

    private static final String TAG = "FacebookSdk";

    private static volatile Context applicationContext;

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
        Log.i(TAG, "initialized for " + applicationContext.getPackageName());
    }

    /** The application context given to sdkInitialize; it must have been called first. */
    public static Context getApplicationContext() {
        if (applicationContext == null) {
            throw new FacebookException("The SDK has not been initialized, call FacebookSdk.sdkInitialize() first.");
        }
        return applicationContext;
    }
}
