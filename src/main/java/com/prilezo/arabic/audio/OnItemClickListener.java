package com.prilezo.arabic.audio;

import android.view.View;

/**
 * Receives clicks on dashboard grid tiles.
 */
public interface OnItemClickListener {

    void onItemClick(View view, ItemViewHolder vh);
}
