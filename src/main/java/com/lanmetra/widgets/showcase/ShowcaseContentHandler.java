package com.lanmetra.widgets.showcase;

import android.graphics.Bitmap;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;

import java.util.List;

/**
 * What a ShowcaseDialog shows: title, body, an optional image and up to two choices (items 0 and
 * 1 become the primary and secondary buttons).
 */
public class ShowcaseContentHandler extends NavigationHandler {
    public enum Style {
        @SerializedName("showcase") SHOWCASE,
        @SerializedName("prompt") PROMPT
    }

    @Expose
    public String title;

    @Expose
    public String body;

    @Expose
    public List<NavigationItem> items;

    @Expose
    public ImageSet images;

    @Expose
    public Style style = Style.SHOWCASE;

    /**
     * Palette source of the primary button ("brand" palette).
     */
    public DisplayOptions displayOptions;

    /**
     * The image of images, once loaded; shown when not null.
     */
    public Bitmap bitmap;

    public ShowcaseContentHandler() {
        super();
        type = HandlerType.Showcase;
    }

    public Style getStyle() {
        return style;
    }
}
