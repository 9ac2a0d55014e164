/*
 * Keeps the image, title, subtitle and settings button of the header-with-settings layout in final
 * fields filled once by the constructor, along with the Header shown. How setHeader watches the
 * header and triggers a redraw is left to subclasses; getHeader simply returns what the last
 * setHeader stored.
 */
package com.lanmetra.thechurchapp.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanmetra.thechurchapp.dataObjects.Header;

/**
 * Binding of layout app_menu_icon_header_with_settings; its variable is the Header shown (BR.header).
 */
public abstract class AppMenuIconHeaderWithSettingsBinding extends ViewDataBinding {
    public final ImageView headerImage;
    public final TextView headerTitle;
    public final TextView headerSubtitle;
    public final ImageButton settingsButton;

    /**
     * Assigned only in a subclass's setHeader, and null until that has run.
     */
    protected Header mHeader;

    /**
     * The count is handed to ViewDataBinding and fixes how many observable objects a subclass may
     * register.
     */
    protected AppMenuIconHeaderWithSettingsBinding(DataBindingComponent bindingComponent, View root, int localFieldCount,
            ImageView headerImage, TextView headerTitle, TextView headerSubtitle, ImageButton settingsButton) {
        super(bindingComponent, root, localFieldCount);
        this.headerImage = headerImage;
        this.headerTitle = headerTitle;
        this.headerSubtitle = headerSubtitle;
        this.settingsButton = settingsButton;
    }

    public abstract void setHeader(Header header);

    public Header getHeader() {
        return mHeader;
    }
}
