package com.prilezo.arabic.audio;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.prilezo.arabic.audio.databinding.ItemBinding;

/**
 * Adapter of the dashboard grid: one tile per class name of the provider, titled from the
 * parallel array activity_000_titles. A tile click goes to the OnItemClickListener.
 */
public class GridAdapter extends RecyclerView.Adapter<ItemViewHolder> {

    private final String[] classNames;
    private final String[] titles;
    private final ItemBindingUtils itemBindingUtils;
    private final OnItemClickListener listener;
    private final String aspectRatio;

    /**
     * @param provider the dashboard, which is both the Context and the ItemBindingProvider
     * @param aspectRatio the tile's width:height ratio, e.g. "16:9"
     */
    public <T extends Context & ItemBindingProvider> GridAdapter(T provider, OnItemClickListener listener,
            String aspectRatio) {
        this.classNames = provider.getClassNamesArray(provider);
        this.titles = provider.getResources().getStringArray(R.array.activity_000_titles);
        this.itemBindingUtils = provider.getItemBindingUtils();
        this.listener = listener;
        this.aspectRatio = aspectRatio;
        setHasStableIds(true);
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ItemBinding binding = ItemBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
        // The title fills the tile, so the ratio shapes the whole tile.
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) binding.itemTitle.getLayoutParams();
        params.dimensionRatio = aspectRatio;
        final ItemViewHolder holder = new ItemViewHolder(binding);
        binding.getRoot().setOnClickListener(view -> listener.onItemClick(view, holder));
        return holder;
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        itemBindingUtils.bindTitle(holder.binding, titles[position]);
    }

    @Override
    public int getItemCount() {
        return classNames.length;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
