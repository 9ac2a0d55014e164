package com.lanmetra.thechurchapp.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.view.View;

/**
 * Binding of layout media_background_view, a merge layout with no variables.
 */
public abstract class MediaBackgroundViewBinding extends ViewDataBinding {

    protected MediaBackgroundViewBinding(DataBindingComponent bindingComponent, View root, int localFieldCount) {
        super(bindingComponent, root, localFieldCount);
    }
}
