package com.lanmetra.thechurchapp.databinding;

import android.databinding.DataBindingComponent;
import android.view.View;

/**
 * Binding of the layout-sw720dp variant of media_bottom_controls, which has the same views and variables.
 */
public class MediaBottomControlsBindingSw720dpImpl extends MediaBottomControlsBindingImpl {

    public MediaBottomControlsBindingSw720dpImpl(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
    }
}
