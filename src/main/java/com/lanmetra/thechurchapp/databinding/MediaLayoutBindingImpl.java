/*
 * Pads the media controls from two variables, each with its own dirty bit: bit 1 for the window
 * frame and bit 2 for the scale, so a change to one does not reapply the other. executeBindings
 * takes and clears the flags under the lock, then pushes the top controls below the top of the
 * frame, lifts the bottom controls above its bottom, and sets the top controls' side padding from
 * the scale.
 */
package com.lanmetra.thechurchapp.databinding;

import android.databinding.DataBindingComponent;
import android.graphics.Rect;
import android.util.SparseIntArray;
import android.view.View;

import com.lanmetra.thechurchapp.BR;
import com.lanmetra.thechurchapp.ecclesiahollywood.R;
import com.lanmetra.thechurchapp.media.MediaPlaybackController;

/**
 * Lays the top and bottom controls out of the system bars (the parts of the screen outside the
 * window frame) and the side margin (BR.scale) away from the screen edges.
 */
public class MediaLayoutBindingImpl extends MediaLayoutBinding {
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    static {
        sViewsWithIds.put(R.id.top_controls, 1);
        sViewsWithIds.put(R.id.bottom_controls, 2);
    }

    /**
     * Starting at -1 sets both bits, so the first bind applies the scale and, if a frame is
     * already set, the insets.
     */
    private long mDirtyFlags = -1L;

    public MediaLayoutBindingImpl(DataBindingComponent bindingComponent, View[] roots) {
        // 3 slots cover the indices 1 and 2 in sViewsWithIds.
        this(bindingComponent, roots, mapBindings(bindingComponent, roots, 3, null, sViewsWithIds));
    }

    private MediaLayoutBindingImpl(DataBindingComponent bindingComponent, View[] roots, Object[] bindings) {
        super(bindingComponent, roots[0], 0, (View) bindings[1], (View) bindings[2]);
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
        } else if (variableId == BR.windowRect) {
            setWindowRect((Rect) variable);
        } else if (variableId == BR.scale) {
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
    public void setWindowRect(Rect windowRect) {
        mWindowRect = windowRect;
        synchronized (this) {
            mDirtyFlags |= 1;
        }
        notifyPropertyChanged(BR.windowRect);
        requestRebind();
    }

    @Override
    public void setScale(int scale) {
        mScale = scale;
        synchronized (this) {
            mDirtyFlags |= 2;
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
            mDirtyFlags = 0;
        }
        // A null frame skips the insets; the bit is cleared anyway, but setWindowRect sets it
        // again.
        if ((dirtyFlags & 1) != 0 && mWindowRect != null) {
            // The bottom inset is the root view height below the frame bottom, floored at 0:
            // height 1920 with frame bottom 1794 gives 126, and a frame reaching past the bottom
            // gives 0.
            int bottomInset = Math.max(getRoot().getRootView().getHeight() - mWindowRect.bottom, 0);
            topControls.setPadding(topControls.getPaddingLeft(), mWindowRect.top, topControls.getPaddingRight(), topControls.getPaddingBottom());
            bottomControls.setPadding(bottomControls.getPaddingLeft(), bottomControls.getPaddingTop(), bottomControls.getPaddingRight(), bottomInset);
        }
        if ((dirtyFlags & 2) != 0) {
            // Reads the top padding back, so an inset set just above is kept.
            topControls.setPadding(mScale, topControls.getPaddingTop(), mScale, topControls.getPaddingBottom());
        }
    }
}
