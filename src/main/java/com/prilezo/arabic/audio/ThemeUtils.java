package com.prilezo.arabic.audio;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.view.ContextThemeWrapper;

/**
 * Theme lookups: an activity's theme from the manifest, attribute values of themes and contexts,
 * and colour helpers.
 */
public class ThemeUtils {

    /** The application context that resolveTheme was given; getAttributeValue reads its resources. */
    private static Context appContext;

    /**
     * The full resource name (e.g. "com.prilezo.arabic.audio:style/AppTheme") of the theme that
     * the manifest gives the activity, or of the application theme when the activity has none or
     * is not declared.
     */
    public static String resolveTheme(Context context, String className) {
        appContext = context.getApplicationContext();
        int themeRes;
        try {
            themeRes = context.getPackageManager()
                    .getActivityInfo(new ComponentName(context, className), 0).getThemeResource();
        } catch (PackageManager.NameNotFoundException e) {
            themeRes = context.getApplicationInfo().theme;
        }
        return context.getResources().getResourceName(themeRes);
    }

    /** The resource id that attr has in the theme named by resolveTheme, 0 if none. */
    public static int getAttributeValue(String themeName, int attr) {
        Resources resources = appContext.getResources();
        Resources.Theme theme = resources.newTheme();
        theme.applyStyle(resources.getIdentifier(themeName, null, null), true);
        TypedArray values = theme.obtainStyledAttributes(new int[] {attr});
        int value = values.getResourceId(0, 0);
        values.recycle();
        return value;
    }

    /** The colour of a theme attribute of the context, 0 (transparent) if the theme lacks it. */
    public static int getThemeColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        int color = values.getColor(0, 0);
        values.recycle();
        return color;
    }

    /** The context theme's colorPrimary. */
    public static int getPrimaryColor(Context context) {
        return getThemeColor(context, R.attr.colorPrimary);
    }

    /**
     * Black on light colours and white on dark ones. The context is the themed context the
     * caller holds; the choice depends on the colour alone.
     */
    public static int getContrastColor(Context context, int color) {
        return ColorUtils.calculateLuminance(color) > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /** The context with the given theme applied over its own. */
    public static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The resource id that a theme attribute of the context refers to, 0 if none. */
    public static int resolveThemeRes(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        int res = values.getResourceId(0, 0);
        values.recycle();
        return res;
    }
}
