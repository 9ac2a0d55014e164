package com.lanmetra.thechurchapp.handlers.common;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The items an app shows for its states, read from the app's "states" JSON, for example
 * {"loading":{"title":"…","images":[…]}}.
 */
public class NavigationItemStates {
    @Expose
    @SerializedName("loading")
    public NavigationItem loading;

    /**
     * Null when the app defines no item for the state.
     */
    public NavigationItem getNavigationItemForState(NavigationState state) {
        switch (state) {
            case LOADING:
                return loading;
            default:
                return null;
        }
    }
}
