package com.prilezo.arabic.audio;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Dashboard screen: a grid of tiles, one per activity, in the layout's RecyclerView @id/grid.
 * Subclasses give the column count and the adapter.
 */
public abstract class DashboardActivity extends AndromoActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RecyclerView grid = findViewById(R.id.grid);
        grid.setLayoutManager(new GridLayoutManager(this, getLayoutColumns()));
        grid.setAdapter(createAdapter());
    }

    /** The adapter that supplies the grid's tiles. */
    protected abstract GridAdapter createAdapter();

    /** Number of grid columns. */
    protected abstract int getLayoutColumns();

    protected abstract boolean getShowAdsOnDashboard();

    protected abstract boolean isHiddenActivity();

    protected abstract boolean isShareActionEnabled();

    protected abstract boolean isRootDashboard();

    protected abstract int getDecorationType();

    protected abstract float getDecorationSize();

    protected abstract int getLayoutMaxSpansPortrait();

    protected abstract int getLayoutMaxSpansLandscape();

    protected abstract float getLayoutMinSpanSize();

    protected abstract boolean getLayoutMatchNaturalSpanSize();

    protected abstract float getLayoutMaxSpanSize();

    protected abstract int getLayoutMinSpans();

    protected abstract boolean getBackgroundImageEnabled();

    protected abstract int getBackgroundImageDrawableId();

    protected abstract int getLayoutStyle();
}
