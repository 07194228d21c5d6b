package android.databinding;

import android.view.View;

import com.prilezo.arabic.audio.R;
import com.prilezo.arabic.audio.databinding.ItemBindingImpl;

/**
 * The layout-to-binding map that the data binding compiler generates for the app, which
 * ViewDataBinding and DataBindingUtil load at run time. The app's one binding layout is item.xml,
 * whose root carries the tag "layout/item_0"; it declares no variables.
 */
class DataBinderMapper {

    static final int TARGET_MIN_SDK = 16;

    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        switch (layoutId) {
            case R.layout.item: {
                final Object tag = view.getTag();
                if (tag == null) {
                    throw new RuntimeException("view must have a tag");
                }
                if ("layout/item_0".equals(tag)) {
                    return new ItemBindingImpl(bindingComponent, view);
                }
                throw new IllegalArgumentException("The tag for item is invalid. Received: " + tag);
            }
        }
        return null;
    }

    /** No binding layout of the app has a merge root, so none binds several views. */
    ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
        return null;
    }

    int getLayoutId(String tag) {
        if ("layout/item_0".equals(tag)) {
            return R.layout.item;
        }
        return 0;
    }

    /** The only BR id is 0, "_all". */
    String convertBrIdToString(int id) {
        return id == 0 ? "_all" : null;
    }
}
