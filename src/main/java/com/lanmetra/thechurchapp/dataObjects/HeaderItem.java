/*
 * A navigation item for headers that adds a legacy image resource set and a position, and picks an
 * image URL for a given screen width.
 */
package com.lanmetra.thechurchapp.dataObjects;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.util.ImageResourceSet;

import java.net.URL;
import java.util.ArrayList;

public class HeaderItem extends NavigationItem {
	public ImageResourceSet imageResourceSet;

    @Expose
    public int position = 0;

	@Override
	public HeaderItem copy() {
		HeaderItem copy = new HeaderItem();
        copy.title = title;
        copy.subtitle = subtitle;
        copy.icon = icon;
        copy.imageResourceSet = imageResourceSet;
        copy.position = position;
        if (actions != null) {
            copy.actions = new ArrayList<>();
            copy.actions.addAll(actions);
        }
        if (images != null) {
            copy.images = new ImageSet();
            copy.images.addAll(images);
        }

        return copy;
    }
	
	public URL getImageUrl(int screenWidth) {
		// The legacy resource set wins whenever it is present; screenWidth matters only on the
		// images path, which passes no height and no type.
		if (imageResourceSet != null) {
			return imageResourceSet.getUrl(ImageResourceSet.ImageResourceType.IMAGE);
		} else if (images != null) {
            return images.getOptimalUrl(screenWidth, 0, null);
        }

		return null;
	}

	public boolean getHasSubtitle() {
		return subtitle != null && !subtitle.isEmpty();
	}
}
