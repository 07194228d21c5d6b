package com.prilezo.arabic.audio;

import android.databinding.ViewDataBinding;

/**
 * Binds a tile's data into the tile's data binding.
 */
public interface ItemBindingUtils {

    void bindTitle(ViewDataBinding binding, String title);
}
