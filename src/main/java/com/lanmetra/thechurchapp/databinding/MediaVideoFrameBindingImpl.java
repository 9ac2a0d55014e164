/*
 * Applies the scale as left and right padding of the subtitle view and keeps its top and bottom
 * padding. setScale is the only setter that marks the binding dirty; the controller is stored
 * without a rebind, since executeBindings does not read it.
 */
package com.lanmetra.thechurchapp.databinding;

import android.databinding.DataBindingComponent;
import android.util.SparseIntArray;
import android.view.View;

import com.lanmetra.thechurchapp.BR;
import com.lanmetra.thechurchapp.ecclesiahollywood.R;
import com.lanmetra.thechurchapp.media.MediaPlaybackController;

/**
 * Keeps the subtitles the side margin (BR.scale) away from the screen edges.
 */
public class MediaVideoFrameBindingImpl extends MediaVideoFrameBinding {
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    static {
        sViewsWithIds.put(R.id.exo_subtitles, 1);
    }

    /**
     * -1 makes the first bind apply the padding, with mScale still 0 if setScale has not run.
     */
    private long mDirtyFlags = -1L;

    public MediaVideoFrameBindingImpl(DataBindingComponent bindingComponent, View[] roots) {
        // 2 slots hold index 1 from sViewsWithIds.
        this(bindingComponent, roots, mapBindings(bindingComponent, roots, 2, null, sViewsWithIds));
    }

    private MediaVideoFrameBindingImpl(DataBindingComponent bindingComponent, View[] roots, Object[] bindings) {
        super(bindingComponent, roots[0], 0, (View) bindings[1]);
        setRootTag(roots);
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
            // A null or non-Integer value fails the unboxing cast before setScale runs.
            setScale((Integer) variable);
        } else {
            return false;
        }
        return true;
    }

    @Override
    public void setController(MediaPlaybackController controller) {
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
        // No observed fields are registered, so there is nothing to react to.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // Any nonzero flag reapplies the padding: a scale of 32 gives the subtitles 32 pixels on
        // each side.
        if (dirtyFlags != 0) {
            exoSubtitles.setPadding(mScale, exoSubtitles.getPaddingTop(), mScale, exoSubtitles.getPaddingBottom());
        }
    }
}
