/*
 * Reads device facts for the rest of the app: a stable identifier, whether a network is connected,
 * and the freshest cached location. Each method takes a Context, and the only state kept is the
 * fallback identifier in the "device" preferences file.
 */
package com.evrenor.android.utils;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.util.Log;

public class Device {

    private static final String TAG = "Device";

    private static final String PREFERENCES_NAME = "device";
    private static final String KEY_DEVICE_ID = "deviceId";

    /**
     * The device's ANDROID_ID; without one, a random id made once and kept in the preferences.
     */
    public static String getDeviceId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // An empty ANDROID_ID counts as missing, so the fallback id is used in that case too.
        if (androidId != null && !androidId.isEmpty()) {
            return androidId;
        }
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        String deviceId = preferences.getString(KEY_DEVICE_ID, null);
        // The fallback is generated only on the first call without ANDROID_ID; later calls read
        // the stored value, so it stays the same while the app's data is kept.
        if (deviceId == null) {
            deviceId = Utility.generateRandomID();
            preferences.edit().putString(KEY_DEVICE_ID, deviceId).apply();
            Log.d(TAG, "getDeviceId: no ANDROID_ID, made " + deviceId);
        }
        return deviceId;
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // Having no active network counts as offline, and so does a network that exists but is not
        // connected yet.
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * The newest last known location of the enabled providers; null without the fine location
     * permission or without any location.
     */
    public static Location getLastKnownLocation(Context context) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return null;
        }
        Location best = null;
        try {
            // Only enabled providers are asked, and the newest fix by timestamp wins regardless of
            // accuracy: a fix with time 5000 beats one with time 3000.
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        } catch (SecurityException e) {
            Log.w(TAG, "getLastKnownLocation: permission refused", e);
            return null;
        }
        return best;
    }
}
