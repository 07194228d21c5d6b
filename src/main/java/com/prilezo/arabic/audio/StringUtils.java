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
    public static int getAccentIndex(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAccentName(Context context, int accentIndex) {
        if (accentIndex > 0) {
            return context.getString(accentIndex);
        }
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
