/*
 * Declares the top and bottom control views of the media layout and holds its three variables. The
 * subclass pads those views from the window frame and the scale.
 */
package com.lanmetra.thechurchapp.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.graphics.Rect;
import android.view.View;

import com.lanmetra.thechurchapp.media.MediaPlaybackController;

/**
 * Binding of layout media_layout, a merge layout: the playback controller (BR.controller), the
 * visible window frame (BR.windowRect) and the side margin in pixels (BR.scale).
 */
public abstract class MediaLayoutBinding extends ViewDataBinding {
    public final View topControls;
    public final View bottomControls;

    protected MediaPlaybackController mController;
    /**
     * The frame of the visible window, in the same pixels as the root view's height; the subclass
     * reads its top and bottom to size the insets.
     */
    protected Rect mWindowRect;
    protected int mScale;

    protected MediaLayoutBinding(DataBindingComponent bindingComponent, View root, int localFieldCount, View topControls, View bottomControls) {
        super(bindingComponent, root, localFieldCount);
        this.topControls = topControls;
        this.bottomControls = bottomControls;
    }

    public abstract void setController(MediaPlaybackController controller);

    public abstract void setWindowRect(Rect windowRect);

    /**
     * Side padding in pixels, which the subclass applies to topControls only.
     */
    public abstract void setScale(int scale);

    public MediaPlaybackController getController() {
        return mController;
    }

    public Rect getWindowRect() {
        return mWindowRect;
    }

    public int getScale() {
        return mScale;
    }
}
