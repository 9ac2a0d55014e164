package com.lanmetra.thechurchapp.handlers.common;

import com.google.gson.annotations.SerializedName;

/**
 * App states that can have their own navigation item (see NavigationItemStates).
 */
public enum NavigationState {
    @SerializedName("loading")
    LOADING
}
