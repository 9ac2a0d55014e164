/*
 * Kinds of favorites used to pick a favorites handler, plus UNKNOWN and NONE.
 */
package com.lanmetra.thechurchapp.handlers.favorites;

public enum
        FavoriteType {
    UNKNOWN,
    APPS,
    MEDIA_ITEMS,
    MEDIA_SERIES,
    NONE
}
