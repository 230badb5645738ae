/*
 * Stand-in for Google Play services' com.google.android.gms.analytics.Tracker: keeps the current
 * screen name and logs every hit (Log.i) with it instead of sending it to Google.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class Tracker {

    private static final String TAG = "Tracker";

    private final String trackingId;
    private final String appId;
    private String screenName;

    Tracker(String trackingId, String appId) {
        this.trackingId = trackingId;
        this.appId = appId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new LinkedHashMap<>();
        hit.put("&tid", trackingId);
        hit.put("&aid", appId);
        if (screenName != null) {
            hit.put("&cd", screenName);
        }
        hit.putAll(params);
        Log.i(TAG, "hit " + hit);
    }
}
