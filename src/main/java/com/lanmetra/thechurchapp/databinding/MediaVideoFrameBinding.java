/*
 * Declares the subtitle view of the video frame layout and holds the controller and scale
 * variables; the subclass applies the scale as that view's side padding.
 */
package com.lanmetra.thechurchapp.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.view.View;

import com.lanmetra.thechurchapp.media.MediaPlaybackController;

/**
 * Binding of layout media_video_frame, a merge layout: the playback controller (BR.controller) and
 * the side margin in pixels (BR.scale).
 */
public abstract class MediaVideoFrameBinding extends ViewDataBinding {
    /**
     * The only view with a field; the subclass finds it by its id through mapBindings.
     */
    public final View exoSubtitles;

    protected MediaPlaybackController mController;
    /**
     * In pixels; 0 until set.
     */
    protected int mScale;

    protected MediaVideoFrameBinding(DataBindingComponent bindingComponent, View root, int localFieldCount, View exoSubtitles) {
        super(bindingComponent, root, localFieldCount);
        this.exoSubtitles = exoSubtitles;
    }

    public abstract void setController(MediaPlaybackController controller);

    public abstract void setScale(int scale);

    public MediaPlaybackController getController() {
        return mController;
    }

    public int getScale() {
        return mScale;
    }
}
