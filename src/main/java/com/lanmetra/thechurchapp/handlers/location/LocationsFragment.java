/*
 * Shows the locations map inside the shared map fragment. It builds or rebinds a
 * LocationsMapController from its handler. When data arrives, it shows the handler's title as the
 * message, fills the map and list, then reveals the content.
 */
package com.lanmetra.thechurchapp.handlers.location;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.glide.GlideHelper;
import com.lanmetra.widgets.map.MapHandlerFragment;

public class LocationsFragment extends MapHandlerFragment {
    @SuppressLint("ValidFragment")
    public LocationsFragment(NavigationHandler navigationHandler) {
        super(navigationHandler);
    }

    public LocationsFragment() { }

    @Override
    protected void initMapController() {
        // Without a handler, such as after the no-argument constructor, no controller is created.
        if (navigationHandler != null) {
            LocationsHandler handler = (LocationsHandler) navigationHandler;
            if (mapController == null) {
                mapController = new LocationsMapController(GlideHelper.with(this), handler, getActivity());
            } else {
                mapController.setContext(getActivity());
                mapController.setRequestManager(GlideHelper.with(this));
            }
        }
    }

    @Override
    public void onDataRefreshed() {
        // Expects initMapController to have run with a handler, because mapController is used here
        // without a null check.
        LocationsHandler handler = (LocationsHandler)navigationHandler;
        showMessage(handler.getTitle());
        mapController.initializeContent();
        showContent();
    }

    // Main view.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createContentView(savedInstanceState);
    }

}
