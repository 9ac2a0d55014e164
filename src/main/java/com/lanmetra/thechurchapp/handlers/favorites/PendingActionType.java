package com.lanmetra.thechurchapp.handlers.favorites;

/**
 * The request a FavoritesHandler sends next: a refresh of the list, or an add or remove of one
 * object.
 */
enum PendingActionType {
    UNKNOWN,
    NONE,
    ADD,
    REMOVE,
    REFRESH
}
