/*
 * A RecyclerView whose one change is in onDetachedFromWindow: after the normal detach it swaps in
 * a null adapter, which removes and recycles its existing views. The three constructors pass
 * straight through.
 */
package com.prilezo.arabic.audio;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drop the adapter once detached and let the RecyclerView recycle its views.
        swapAdapter(null, true);
    }

}
