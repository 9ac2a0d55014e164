/*
 * Binds a variable-free merge layout, so setVariable rejects every id and no bind is ever pending.
 */
package com.lanmetra.thechurchapp.databinding;

import android.databinding.DataBindingComponent;
import android.view.View;

public class MediaBackgroundViewBindingImpl extends MediaBackgroundViewBinding {

    /**
     * roots[0] serves as the root view, while setRootTag tags every top-level view of the merge
     * with this binding.
     */
    public MediaBackgroundViewBindingImpl(DataBindingComponent bindingComponent, View[] roots) {
        super(bindingComponent, roots[0], 0);
        setRootTag(roots);
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        return false;
    }

    @Override
    public void invalidateAll() {
    }

    @Override
    public boolean hasPendingBindings() {
        return false;
    }

    @Override
    protected void executeBindings() {
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
