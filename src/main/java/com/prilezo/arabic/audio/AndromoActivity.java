package com.prilezo.arabic.audio;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's activities: sets the subclass's content view, makes the layout's Toolbar the
 * action bar with an Up arrow back to the dashboard, and reports the toolbar's colours to the
 * subclass.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** The layout's toolbar, set in onCreate when isToolbarEnabled(); null otherwise. */
    protected Toolbar toolbar;

    /** Shared-element activity transitions exist from API 21 (Lollipop). */
    protected boolean sharedElementsEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            if (isParentReachable()) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    /**
     * The swatch is reported after the subclass's onCreate has finished, because subclasses colour
     * views that their onCreate builds (Audio66753 inflates its music controls there).
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (toolbar != null) {
            int toolbarColor = getToolbarColor();
            // Like a palette swatch's text colour, the contrasting colour takes the least alpha that
            // keeps it readable, so opaque white (-1, which means "no colour") is not passed.
            int iconColor = ThemeUtils.getContrastColor(this, toolbarColor);
            int alpha = ColorUtils.calculateMinimumAlpha(iconColor, toolbarColor, 4.5f);
            onToolbarSwatchReady(toolbarColor, alpha < 0 ? iconColor : ColorUtils.setAlphaComponent(iconColor, alpha));
        }
    }

    /** The toolbar's background colour, or the theme's colorPrimary when it has no plain colour. */
    private int getToolbarColor() {
        Drawable background = toolbar.getBackground();
        if (background instanceof ColorDrawable) {
            return ((ColorDrawable) background).getColor();
        }
        return ThemeUtils.getPrimaryColor(this);
    }

    /** Up returns to the dashboard, clearing the activities above it. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            startActivity(Dashboard_000.createIntent(this));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Finishes the options menu once the subclass has inflated its items into it.
     *
     * @param showMenu whether the menu is to be shown
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
        return super.onCreateOptionsMenu(menu) && showMenu;
    }

    /** Sets the title shown on the toolbar (the action bar). */
    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /** Called when a late ad load is due. This build loads no ads, so the base has nothing to do. */
    public void onDelayedAdLoad() {
    }

    /**
     * Called once the toolbar is set up, with its colour and an icon colour that contrasts with it.
     * The base keeps its views as the layout styles them.
     */
    protected void onToolbarSwatchReady(int color, int iconColor) {
    }

    /** Calls setContentView(int) with the activity's layout, which holds a Toolbar @id/toolbar. */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    /** Whether the toolbar shows an Up arrow back to the dashboard. */
    protected abstract boolean isParentReachable();

    /** Whether the layout's Toolbar becomes the action bar. */
    protected abstract boolean isToolbarEnabled();

    /**
     * Tells whether a named theme is in use. The only name the app asks about is "material": a
     * theme is material when it defines AppCompat's colorPrimary, as the AppCompat themes do.
     */
    public static class ThemeChecker {

        private static final String MATERIAL = "material";

        /** Whether the application's theme, as the manifest declares it, is the named theme. */
        public boolean hasTheme(Context context, String themeName) {
            Resources.Theme theme = context.getResources().newTheme();
            theme.applyStyle(context.getApplicationInfo().theme, true);
            return isNamedTheme(theme, themeName);
        }

        /** Whether the context's current theme is the named theme. */
        public boolean isThemeActive(Context context, String themeName) {
            return isNamedTheme(context.getTheme(), themeName);
        }

        private boolean isNamedTheme(Resources.Theme theme, String themeName) {
            return MATERIAL.equals(themeName)
                    && theme.resolveAttribute(R.attr.colorPrimary, new TypedValue(), true);
        }
    }
}
