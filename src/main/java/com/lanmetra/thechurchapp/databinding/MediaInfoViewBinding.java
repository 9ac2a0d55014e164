package com.lanmetra.thechurchapp.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.view.View;

import com.lanmetra.thechurchapp.media.MediaPlaybackController;

/**
 * Binding of layout media_info_view (and its layout-land variant): the playback controller
 * (BR.controller) and the side margin in pixels (BR.scale).
 */
public abstract class MediaInfoViewBinding extends ViewDataBinding {
    protected MediaPlaybackController mController;
    protected int mScale;

    protected MediaInfoViewBinding(DataBindingComponent bindingComponent, View root, int localFieldCount) {
        super(bindingComponent, root, localFieldCount);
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
