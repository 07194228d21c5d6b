package com.prilezo.arabic.audio;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts an activity by class name, passing its title, with a shared-element transition when
 * shared-element pairs are given.
 */
public class ActivityNavigator {

    /** The title of the opened activity. */
    public static final String EXTRA_TITLE = "com.prilezo.arabic.audio.extra.TITLE";

    /**
     * Pairs whose view is null are dropped, since a null shared element throws. With no pairs
     * left the activity starts without a transition.
     */
    @SuppressWarnings("unchecked")
    public static void open(Activity activity, String className, String title, Pair... pairs) {
        Intent intent = new Intent().setClassName(activity, className).putExtra(EXTRA_TITLE, title);
        List<Pair<View, String>> sharedElements = new ArrayList<>(pairs.length);
        for (Pair pair : pairs) {
            if (pair.first != null) {
                sharedElements.add(pair);
            }
        }
        if (sharedElements.isEmpty()) {
            activity.startActivity(intent);
            return;
        }
        Pair<View, String>[] elements = sharedElements.toArray(new Pair[sharedElements.size()]);
        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, elements);
        ActivityCompat.startActivity(activity, intent, options.toBundle());
    }
}
