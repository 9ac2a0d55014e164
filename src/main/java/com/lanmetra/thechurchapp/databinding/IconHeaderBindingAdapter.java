/*
 * Fills the icon header views from a Header. Each view is optional and skipped when null, so one
 * method serves layouts that lack some of them. A null header or a missing item 0 clears the
 * image, title and subtitle and hides the subtitle and the settings button.
 */
package com.lanmetra.thechurchapp.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanmetra.thechurchapp.dataObjects.Header;
import com.lanmetra.thechurchapp.dataObjects.HeaderItem;
import com.lanmetra.util.DeviceUtil;
import com.lanmetra.util.glide.GlideHelper;
import com.lanmetra.util.glide.GlideImages;

import java.net.URL;

/**
 * The bindings the icon header layouts share: header item 0 gives the image, title and subtitle;
 * the settings button shows only when there is a header item 1 (its target).
 */
final class IconHeaderBindingAdapter {
    private IconHeaderBindingAdapter() {
    }

    static void bind(Header header, ImageView image, TextView title, TextView subtitle, View settingsButton) {
        HeaderItem item = header != null ? header.getItem(0) : null;

        if (image != null) {
            // The image URL is requested for the device's screen width. With no URL the drawable
            // is cleared, so no earlier image stays.
            URL imageUrl = item != null ? item.getImageUrl(DeviceUtil.getScreenWidth()) : null;
            if (imageUrl != null) {
                GlideImages.load(imageUrl.toString(), GlideHelper.retrieveManager(image.getContext())).into(image);
            } else {
                image.setImageDrawable(null);
            }
        }
        if (title != null) {
            title.setText(item != null ? item.title : null);
        }
        if (subtitle != null) {
            subtitle.setText(item != null ? item.subtitle : null);
            // The subtitle text is set even when the subtitle is hidden; visibility follows
            // getHasSubtitle, not whether the text is empty.
            subtitle.setVisibility(item != null && item.getHasSubtitle() ? View.VISIBLE : View.GONE);
        }
        if (settingsButton != null) {
            settingsButton.setVisibility(header != null && header.getItem(1) != null ? View.VISIBLE : View.GONE);
        }
    }
}
