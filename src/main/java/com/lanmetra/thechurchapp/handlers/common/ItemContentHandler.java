package com.lanmetra.thechurchapp.handlers.common;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.dataObjects.HeaderItem;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;

/**
 * Content for a header item, loaded from its own feed ({"title","subtitle","images"}). When the
 * parse completes the observers are notified, and Header merges the content into its item.
 */
public class ItemContentHandler extends ContentHandler {
    @Expose
    public String subtitle;

    @Expose
    public ImageSet images;

    public ItemContentHandler() {
        super();
        type = HandlerType.ItemContent;
    }

    /**
     * Copies the loaded values into item; values the feed did not give are left as they are.
     */
    public void mergeInto(HeaderItem item) {
        if (title != null) {
            item.title = title;
        }
        if (subtitle != null) {
            item.subtitle = subtitle;
        }
        if (images != null) {
            item.images = images;
        }
    }
}
