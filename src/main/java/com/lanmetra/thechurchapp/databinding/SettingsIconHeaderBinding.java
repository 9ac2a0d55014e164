/*
 * Declares the image, title and subtitle views of the settings icon header and holds the Header
 * shown; the subclass fills those views from it through IconHeaderBindingAdapter.
 */
package com.lanmetra.thechurchapp.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanmetra.thechurchapp.dataObjects.Header;

/**
 * Binding of layout settings_icon_header; its variable is the Header shown (BR.header).
 */
public abstract class SettingsIconHeaderBinding extends ViewDataBinding {
    public final ImageView headerImage;
    public final TextView headerTitle;
    public final TextView headerSubtitle;

    /**
     * Null until setHeader runs; while it is null, executeBindings clears the views.
     */
    protected Header mHeader;

    protected SettingsIconHeaderBinding(DataBindingComponent bindingComponent, View root, int localFieldCount,
            ImageView headerImage, TextView headerTitle, TextView headerSubtitle) {
        super(bindingComponent, root, localFieldCount);
        this.headerImage = headerImage;
        this.headerTitle = headerTitle;
        this.headerSubtitle = headerSubtitle;
    }

    /**
     * Implementations also observe the header's first item, so setting the field directly would
     * miss that item's changes.
     */
    public abstract void setHeader(Header header);

    public Header getHeader() {
        return mHeader;
    }
}
