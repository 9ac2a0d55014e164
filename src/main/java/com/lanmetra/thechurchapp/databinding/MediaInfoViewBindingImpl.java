/*
 * Sets the root view's left and right padding to the scale and keeps its top and bottom padding.
 * Only setScale marks the binding dirty and requests a rebind; setController just stores the
 * controller, which executeBindings never reads.
 */
package com.lanmetra.thechurchapp.databinding;

import android.databinding.DataBindingComponent;
import android.view.View;

import com.lanmetra.thechurchapp.BR;
import com.lanmetra.thechurchapp.media.MediaPlaybackController;

/**
 * Keeps the title and artwork the side margin (BR.scale) away from the screen edges.
 */
public class MediaInfoViewBindingImpl extends MediaInfoViewBinding {
    /**
     * -1 makes the first bind count as dirty, so the root gets padding 0 on both sides if no scale
     * was set yet.
     */
    private long mDirtyFlags = -1L;

    public MediaInfoViewBindingImpl(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = -1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return mDirtyFlags != 0;
        }
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        if (variableId == BR.controller) {
            setController((MediaPlaybackController) variable);
        } else if (variableId == BR.scale) {
            // A null value or one that is not an Integer fails the cast before setScale is
            // reached.
            setScale((Integer) variable);
        } else {
            return false;
        }
        return true;
    }

    @Override
    public void setController(MediaPlaybackController controller) {
        // Stored without a rebind, because no view is bound to the controller.
        mController = controller;
    }

    @Override
    public void setScale(int scale) {
        mScale = scale;
        synchronized (this) {
            mDirtyFlags |= 1;
        }
        notifyPropertyChanged(BR.scale);
        requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            // The flags are read and cleared together under the lock, so a setScale arriving
            // during the bind leaves the binding dirty again.
            mDirtyFlags = 0;
        }
        View root = getRoot();
        if (dirtyFlags != 0) {
            // With a scale of 24 the root gets 24 pixels on the left and right.
            root.setPadding(mScale, root.getPaddingTop(), mScale, root.getPaddingBottom());
        }
    }
}
