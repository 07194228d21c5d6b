/*
 * A dashboard activity that shows a grid of items and opens the target activity for the item
 * tapped. The base class reads its grid, toolbar, ads and analytics settings from the overrides
 * here. createAdapter gives the GridAdapter this object as both item-binding provider and click
 * listener. A tap arrives as onItemClick(View, ItemViewHolder), which passes the holder's
 * position, id and binding to the main onItemClick. That method reads the class-name and title
 * arrays at the same index and calls ActivityNavigator.open, adding shared-element pairs when
 * transitions are enabled.
 */
package com.prilezo.arabic.audio;

import android.content.Context;
import android.content.Intent;
import android.databinding.ViewDataBinding;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.prilezo.arabic.audio.databinding.ItemBinding;

import java.util.ArrayList;
import java.util.List;

public class Dashboard_000 extends DashboardActivity implements ItemBindingProvider, OnItemClickListener {

    /**
     * Fixed at true, so isRootDashboard is true and isParentReachable short-circuits to false
     * without calling themeChecker.
     */
    private static final boolean rootDashboard = true;
    private boolean itemOpened = false;
    private boolean showAds = true;

    /**
     * FLAG_ACTIVITY_CLEAR_TOP brings an instance already in the task to the front and clears the
     * activities above it, instead of stacking a second copy.
     */
    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, Dashboard_000.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Dashboard_000_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.material_dashboard_vertical_main);
    }


    public void onItemClick(View view, int position, long id, ViewDataBinding viewDataBinding) {

        // Both arrays are read at the same position, so they must list targets in the same order.
        // Only classNames is bounds-checked, so activityTitles needs at least as many entries.
        String[] activityTitles = getResources().getStringArray(R.array.activity_000_titles);
        String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
        // A position outside the class list opens nothing. For example, position 12 with 12 class
        // names returns here, and so does NO_POSITION (-1) from a tap while the adapter updates.
        if (position < 0 || position >= classNames.length) {
            return;
        }

        String className = classNames[position];
        if (sharedElementsEnabled) {
            // look up the app_bar_layout of the target activity
            String themeName = ThemeUtils.resolveTheme(this, className);
            int appBarLayout = ThemeUtils.getAttributeValue(themeName, R.attr.app_bar_layout);
            boolean hasImage;
            // Either collapsing app bar counts as having an image, and the title is then paired
            // with "collapsing_toolbar". Any other layout pairs the title with "toolbar".
            switch (appBarLayout) {
                case R.layout.collapsing_app_bar_with_image:
                case R.layout.collapsing_app_bar_no_image:
                    hasImage = true;
                    break;
                default:
                    hasImage = false;
                    break;
            }
            // The cast holds because getItemBindingClass declares ItemBinding as the binding type
            // this adapter produces.
            final ItemBinding binding = (ItemBinding) viewDataBinding;
            ConstraintLayout container = binding.itemRoot;
            if (container != null) {
                // The names carry the item id, so for id 7 the views become "item_root_7" and
                // "item_title_7", which keeps them unique across grid items.
                ViewCompat.setTransitionName(container, "item_root_" + id);
            }
            // The system bar backgrounds are paired with the Window transition names so they take
            // part in the shared-element transition.
            View statusBarBg = findViewById(android.R.id.statusBarBackground);
            View navBarBg = findViewById(android.R.id.navigationBarBackground);

            // At most four pairs are added, so a capacity of 8 never has to grow.
            List<Pair> listOfPairs = new ArrayList<>(8);
            TextView title = binding.itemTitle;
            if (title != null) {
                ViewCompat.setTransitionName(title, "item_title_" + id);
                listOfPairs.add(Pair.create(title, (hasImage ? "collapsing_toolbar" : "toolbar")));
            }

            listOfPairs.add(Pair.create(statusBarBg, Window.STATUS_BAR_BACKGROUND_TRANSITION_NAME));
            listOfPairs.add(Pair.create(navBarBg, Window.NAVIGATION_BAR_BACKGROUND_TRANSITION_NAME));
            listOfPairs.add(Pair.create(toolbar, "toolbar"));
            ActivityNavigator.open(this,
                    classNames[position], activityTitles[position],
                    listOfPairs.toArray(new Pair[listOfPairs.size()])
            );
        } else {
            ActivityNavigator.open(this,
                    classNames[position], activityTitles[position], new Pair[0]);
        }
        TransitionState.inTransition = false;
        TransitionState.transitionIndex = 0;

    }

    /**
     * Static, so one DefaultItemBindingUtils is created on first request and shared by every
     * instance of this activity.
     */
    private static DefaultItemBindingUtils itemBindingUtils;
    @Override
    public ItemBindingUtils getItemBindingUtils() {
        if (itemBindingUtils == null) {
            itemBindingUtils = new DefaultItemBindingUtils();
        }
        return itemBindingUtils;
    }

    @Override
    public String[] getClassNamesArray(Context base) {
        // Reads the same class array as getParentClassNamesArray, but through the resources of the
        // passed context rather than this activity's.
        return base.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getShowAdsOnDashboard() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Dashboard";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Dashboard_000_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isHiddenActivity() {
        return false;
    }

    @Override
    protected boolean isShareActionEnabled() {
        return true;
    }

    @Override
    protected boolean isRootDashboard() {
        return rootDashboard;
    }

    @Override
    protected boolean isParentReachable() {
        return !isRootDashboard() && themeChecker.isThemeActive(this, "material");
    }

    /**
     * Fixed grid settings handed to the base class: decoration type 1 of size 4, 4 columns, at
     * most 4 spans in portrait and 5 in landscape, minimum span size 180, maximum span size 0 and
     * at least 4 spans.
     */
    @Override
    protected int getDecorationType() {
        return 1;
    }

    @Override
    protected float getDecorationSize() {
        return 4;
    }

    @Override
    protected int getLayoutColumns() {
        return 4;
    }
    @Override
    protected int getLayoutMaxSpansPortrait() {
        return 4;
    }
    @Override
    protected int getLayoutMaxSpansLandscape() {
        return 5;
    }
    @Override
    protected float getLayoutMinSpanSize() {
        return 180;
    }

    @Override
    protected boolean getLayoutMatchNaturalSpanSize() {
        return true;
    }

    @Override
    protected float getLayoutMaxSpanSize() {
        return 0;
    }

    @Override
    protected int getLayoutMinSpans() {
        return 4;
    }

    @Override
    protected boolean getBackgroundImageEnabled() {
        return false;
    }

    @Override
    protected int getBackgroundImageDrawableId() {
        return 0;
    }

    @Override
    protected int getLayoutStyle() {
        return 0;
    }

    private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();

    @Override
    protected GridAdapter createAdapter() {
        // This activity is passed as both the binding provider and the click listener, together
        // with the ratio string "16:9".
        return new GridAdapter(this, this, "16:9");
    }

    public Class<ItemBinding> getItemBindingClass() {
        return ItemBinding.class;
    }
    public ItemBinding getBinding(ViewDataBinding vdb) {
        // Class.cast returns null for a null binding and throws ClassCastException for any binding
        // that is not an ItemBinding.
        return ItemBinding.class.cast(vdb);
    }

    @Override
    public void onItemClick(View view, ItemViewHolder vh) {
        // Passes the holder's binding field on; the main overload casts it to ItemBinding only
        // when shared elements are enabled.
        onItemClick(view, vh.getAdapterPosition(), vh.getItemId(), vh.binding);
    }

    /**
     * Walks the view tree depth-first. It clears each background drawable's callback and recurses
     * into every child before removing that group's children.
     */
    private void unbindDrawables(View view) {
        if (view == null) {
            return;
        }
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ( (ViewGroup) view).getChildCount(); i++) {
                unbindDrawables( ( (ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

}
