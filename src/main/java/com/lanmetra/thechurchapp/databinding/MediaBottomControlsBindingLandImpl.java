package com.lanmetra.thechurchapp.databinding;

import android.databinding.DataBindingComponent;
import android.view.View;

/**
 * Binding of the layout-land variant of media_bottom_controls, which has the same views and variables.
 */
public class MediaBottomControlsBindingLandImpl extends MediaBottomControlsBindingImpl {

    public MediaBottomControlsBindingLandImpl(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
    }
}
