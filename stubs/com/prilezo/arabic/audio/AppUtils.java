package com.prilezo.arabic.audio;

import android.util.Log;

/**
 * Stand-in for the ad network's hooks: this build loads no ads, so init and refresh only note the
 * call in Logcat.
 */
public final class AppUtils {

    private static final String TAG = "AppUtils";

    private AppUtils() {
    }

    public static void init() {
        Log.d(TAG, "init: this build loads no ads");
    }

    public static void refresh() {
        Log.d(TAG, "refresh: this build loads no ads");
    }
}
