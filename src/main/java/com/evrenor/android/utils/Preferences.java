/*
 * Wraps the "evrenor" shared preferences file. setUser stores the email, auth token and alert
 * choice together, logout removes all three, and the presence of a stored token is what makes
 * isLogged true. from makes a new wrapper on every call, and all wrappers use the same file.
 * Writes use apply, so they reach disk in the background while later reads in the process already
 * see them.
 */
package com.evrenor.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The signed-in user and whether the app has started before, kept in the app's shared
 * preferences.
 */
public class Preferences {

    private static final String PREFERENCES_NAME = "evrenor";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_AUTH_TOKEN = "authToken";
    private static final String KEY_ALLOW_ALERTS = "allowAlerts";
    private static final String KEY_ADVERTISING_ID = "advertisingId";
    private static final String KEY_STARTED = "started";

    private final SharedPreferences preferences;

    private Preferences(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static Preferences from(Context context) {
        return new Preferences(context);
    }

    public boolean isLogged() {
        // A null token passed to setUser leaves no token stored, so the user stays logged out.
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

    /**
     * Whether the app has not started before since install; records that it now has.
     */
    public boolean isFirstStart() {
        // The flag is set on the first call, so only that call returns true; a second call during
        // the same start already gets false.
        boolean first = !preferences.getBoolean(KEY_STARTED, false);
        preferences.edit().putBoolean(KEY_STARTED, true).apply();
        return first;
    }

    public String getAdvertisingId() {
        return preferences.getString(KEY_ADVERTISING_ID, null);
    }
}
