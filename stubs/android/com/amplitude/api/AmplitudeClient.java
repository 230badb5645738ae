/*
 * Stand-in for the Amplitude SDK's com.amplitude.api.AmplitudeClient: logs (tag "Amplitude") what
 * it is given instead of uploading events to Amplitude's servers.
 */
package com.amplitude.api;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

public class AmplitudeClient {

    private static final String TAG = "Amplitude";

    public AmplitudeClient initialize(Context context, String apiKey) {
        Log.i(TAG, "initialize " + context.getPackageName() + " with key " + apiKey);
        return this;
    }

    public AmplitudeClient enableForegroundTracking(Application application) {
        Log.i(TAG, "foreground tracking for " + application.getPackageName());
        return this;
    }

    public void disableLocationListening() {
        Log.i(TAG, "location listening disabled");
    }

    public void logEvent(String eventType, JSONObject eventProperties) {
        Log.i(TAG, "logEvent " + eventType + " " + eventProperties);
    }
}
