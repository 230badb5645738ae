/*
 * Stand-in for Fabric's com.crashlytics.android.Crashlytics kit: crash reporting to an outside
 * server is not rebuilt; Fabric.with only logs it.
 */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
