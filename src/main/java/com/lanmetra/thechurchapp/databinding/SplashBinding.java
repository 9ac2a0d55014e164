/*
 * Abstract data binding for the splash layout: it declares no variables, so it only passes the
 * component, root view and field count to ViewDataBinding.
 */
package com.lanmetra.thechurchapp.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.view.View;

/**
 * Binding of layout splash, which has no variables.
 */
public abstract class SplashBinding extends ViewDataBinding {

    protected SplashBinding(DataBindingComponent bindingComponent, View root, int localFieldCount) {
        super(bindingComponent, root, localFieldCount);
    }
}
