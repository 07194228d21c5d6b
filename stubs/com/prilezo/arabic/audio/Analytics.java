package com.prilezo.arabic.audio;

import android.util.Log;

/**
 * Stand-in for the analytics service, which this build does not include: each event is written to
 * Logcat with its category, action and label instead of being sent.
 */
public final class Analytics {

    private static final String TAG = "Analytics";

    private Analytics() {
    }

    public static void trackEvent(String category, String action, String label) {
        Log.i(TAG, "event " + category + " / " + action + " / " + label);
    }

    public static void trackDetail(String category, String action, String label) {
        Log.i(TAG, "detail " + category + " / " + action + " / " + label);
    }
}
