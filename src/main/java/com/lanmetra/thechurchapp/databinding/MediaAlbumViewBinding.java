package com.lanmetra.thechurchapp.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.view.View;

/**
 * Binding of layout media_album_view, a merge layout with no variables.
 */
public abstract class MediaAlbumViewBinding extends ViewDataBinding {

    protected MediaAlbumViewBinding(DataBindingComponent bindingComponent, View root, int localFieldCount) {
        super(bindingComponent, root, localFieldCount);
    }
}
