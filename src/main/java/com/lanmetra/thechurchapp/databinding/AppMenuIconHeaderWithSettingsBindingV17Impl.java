package com.lanmetra.thechurchapp.databinding;

import android.databinding.DataBindingComponent;
import android.view.View;

/**
 * Binding of the layout-v17 variant, which has the same views and variable.
 */
public class AppMenuIconHeaderWithSettingsBindingV17Impl extends AppMenuIconHeaderWithSettingsBindingImpl {

    public AppMenuIconHeaderWithSettingsBindingV17Impl(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
    }
}
