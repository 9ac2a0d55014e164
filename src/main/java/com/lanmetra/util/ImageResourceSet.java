/*
 * Holds at most one image URL per kind, in fields marked with Gson's Expose, and looks one up by
 * kind.
 */
package com.lanmetra.util;

import com.google.gson.annotations.Expose;

import java.net.URL;

/**
 * Legacy image set: at most one image of each kind.
 */
public class ImageResourceSet {

    public enum ImageResourceType {
        IMAGE,
        POSTERIMAGE,
        ALBUMART
    }

    @Expose public URL image;
    @Expose public URL posterImage;
    @Expose public URL albumArt;

    /**
     * Null when that kind's field is unset; a null type throws from the switch.
     */
    public URL getUrl(ImageResourceType type) {
        switch (type) {
            case IMAGE:
                return image;
            case POSTERIMAGE:
                return posterImage;
            case ALBUMART:
                return albumArt;
            default:
                return null;
        }
    }

    /**
     * True once any one URL is set.
     */
    public boolean isValid() {
        return image != null || posterImage != null || albumArt != null;
    }
}
