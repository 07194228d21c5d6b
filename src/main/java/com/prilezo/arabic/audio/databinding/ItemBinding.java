/*
 * Gives typed access to the two views of the dashboard tile layout: inflate and bind hand the work
 * to DataBindingUtil with the default component and R.layout.item, and the concrete subclass fills
 * the final view fields through the protected constructor.
 */
package com.prilezo.arabic.audio.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.constraint.ConstraintLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prilezo.arabic.audio.R;

/**
 * Binding of the layout item.xml (one dashboard tile), in the form the data binding compiler
 * generates; DataBinderMapper creates the concrete ItemBindingImpl.
 */
public abstract class ItemBinding extends ViewDataBinding {

    public final ConstraintLayout itemRoot;
    public final TextView itemTitle;

    protected ItemBinding(DataBindingComponent bindingComponent, View root, int localFieldCount,
            ConstraintLayout itemRoot, TextView itemTitle) {
        super(bindingComponent, root, localFieldCount);
        this.itemRoot = itemRoot;
        this.itemTitle = itemTitle;
    }

    public static ItemBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return DataBindingUtil.<ItemBinding>inflate(inflater, R.layout.item, root, attachToRoot,
                DataBindingUtil.getDefaultComponent());
    }

    public static ItemBinding bind(View view) {
        // Asks for the binding registered for R.layout.item with the default component; the cast
        // holds because that layout id maps to an ItemBinding.
        return (ItemBinding) bind(DataBindingUtil.getDefaultComponent(), view, R.layout.item);
    }
}
