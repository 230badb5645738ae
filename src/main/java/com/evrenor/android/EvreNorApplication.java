package com.evrenor.android;

import android.app.Application;
import android.util.Log;

import com.evrenor.android.activities.MainActivity;
import com.evrenor.android.managers.AmazonS3Manager;
import com.evrenor.android.network.EvreNorClient;
import com.evrenor.android.network.OnPrintClient;
import com.evrenor.android.utils.Preferences;
import com.facebook.FacebookSdk;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class EvreNorApplication extends Application {

    private static final String TAG = "EvreNorApplication";

    private Tracker tracker;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");

        // Sign-in SDK (also gives the application context to code without one)
        FacebookSdk.sdkInitialize(this);

        // Storage and API clients, configured from the settings resources
        AmazonS3Manager.init(this);
        EvreNorClient.init(this);
        OnPrintClient.init(this);

        // The session statistics report the first start after install
        MainActivity.first_start = Preferences.from(this).isFirstStart();
    }

    /**
     * The application's analytics tracker, made on first use.
     */
    public synchronized Tracker getDefaultTracker() {
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(this).newTracker(getPackageName());
        }
        return tracker;
    }
}
