package com.evrenor.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The signed-in user, kept in the app's shared preferences.
 */
public class Preferences {

    private static final String PREFERENCES_NAME = "evrenor";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_AUTH_TOKEN = "authToken";
    private static final String KEY_ALLOW_ALERTS = "allowAlerts";
    private static final String KEY_ADVERTISING_ID = "advertisingId";

    private final SharedPreferences preferences;

    private Preferences(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static Preferences from(Context context) {
        return new Preferences(context);
    }

    public boolean isLogged() {
        return getAuthToken() != null;
    }

    public void setUser(String email, String authToken, boolean allowAlerts) {
        preferences.edit()
                .putString(KEY_EMAIL, email)
                .putString(KEY_AUTH_TOKEN, authToken)
                .putBoolean(KEY_ALLOW_ALERTS, allowAlerts)
                .apply();
    }

    public String getAuthToken() {
        return preferences.getString(KEY_AUTH_TOKEN, null);
    }

    public void logout() {
        preferences.edit()
                .remove(KEY_EMAIL)
                .remove(KEY_AUTH_TOKEN)
                .remove(KEY_ALLOW_ALERTS)
                .apply();
    }

    public String getAdvertisingId() {
        return preferences.getString(KEY_ADVERTISING_ID, null);
    }
}
