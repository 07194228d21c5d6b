package com.prilezo.arabic.audio;

import android.content.Context;

/**
 * The name that stands in a share text when no track can be described: the app's own name.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * The string resource of the app's name, or 0 when the label is not a resource.
     */
    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int appNameResId) {
        if (appNameResId > 0) {
            return context.getString(appNameResId);
        }
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
