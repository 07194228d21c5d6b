package com.prilezo.arabic.audio;

import android.content.Context;

/**
 * Supplies the dashboard grid with its activity class names and the helper that binds a tile.
 */
public interface ItemBindingProvider {

    ItemBindingUtils getItemBindingUtils();

    /** The activity class names, one grid tile each. */
    String[] getClassNamesArray(Context base);
}
