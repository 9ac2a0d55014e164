package com.lanmetra.thechurchapp.handlers.favorites;

/**
 * State of a FavoritesHandler: one action at a time runs while ACTION_PENDING.
 */
public enum FavoritesState {
    UNKNOWN,
    NONE,
    READY_FOR_ACTION,
    ACTION_PENDING,
    ERROR_DEFAULT,
    ERROR_AUTH
}
