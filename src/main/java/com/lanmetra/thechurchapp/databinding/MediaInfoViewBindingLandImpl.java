package com.lanmetra.thechurchapp.databinding;

import android.databinding.DataBindingComponent;
import android.view.View;

/**
 * Binding of the layout-land variant of media_info_view, which has the same views and variables.
 */
public class MediaInfoViewBindingLandImpl extends MediaInfoViewBindingImpl {

    public MediaInfoViewBindingLandImpl(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
    }
}
