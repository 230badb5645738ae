/*
 * Gathers, when constructed, the device id, stored advertising id, OS release, model and locale
 * that are sent to the users/device endpoint once the user signs in.
 */
package com.evrenor.android.models;

import android.content.Context;
import android.os.Build;

import com.evrenor.android.utils.Device;
import com.evrenor.android.utils.Preferences;

import java.util.Locale;

/**
 * What the app API keeps of the device the user signs in from.
 */
public class DeviceInfo {
    public String deviceId;
    public String advertisingId;
    public String os = "ANDROID";
    public String osVersion;
    public String model;
    public String language;

    public DeviceInfo(Context context) {
        deviceId = Device.getDeviceId(context);
        advertisingId = Preferences.from(context).getAdvertisingId();
        osVersion = Build.VERSION.RELEASE;
        model = Build.MODEL;
        // The default locale en_US becomes "en-US", the same hyphenated form used for the
        // enrichment URLs.
        language = Locale.getDefault().toString().replace("_", "-");
    }
}
