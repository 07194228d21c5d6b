package com.prilezo.arabic.audio;

import android.databinding.ViewDataBinding;

import com.prilezo.arabic.audio.databinding.ItemBinding;

/**
 * Binds a tile's title into the ItemBinding of the layout item.xml.
 */
public class DefaultItemBindingUtils implements ItemBindingUtils {

    @Override
    public void bindTitle(ViewDataBinding binding, String title) {
        ((ItemBinding) binding).itemTitle.setText(title);
    }
}
