/*
 * Lists the handler's locations, sorted, in a list fragment, and opens a tapped row through the
 * handler. Each data refresh sorts the locations and then reuses or rebuilds the adapter. It also
 * registers a location listener that re-sorts the list and redraws it, then shows the content.
 */
package com.lanmetra.thechurchapp.handlers.location;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.AdapterView;

import com.lanmetra.thechurchapp.ecclesiahollywood.R;
import com.lanmetra.thechurchapp.handlers.common.ListHandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.DeviceUtil;
import com.lanmetra.util.LocationMonitor;
import com.lanmetra.util.glide.GlideHelper;

/**
 * Implements a list of nearby locations.
 */
public class NearbyLocationsFragment extends ListHandlerFragment {
    private LocationsAdapter adapter;

    //region Constructors
    @SuppressLint("ValidFragment")
    public NearbyLocationsFragment(NavigationHandler navigationHandler) {
        super(navigationHandler);
    }

    public NearbyLocationsFragment() { }
    //endregion

    /*************************************************************************************************************************************
     * view override methods
     *************************************************************************************************************************************/
    //region Subclass overrides
    @Override
    public int getLayoutId() {
        return R.layout.locations_nearby;
    }


    @Override
    public int getRowLayoutId() {
        return R.layout.location_item;
    }


    @Override
    public void onDataRefreshed() {
        final LocationsHandler handler = (LocationsHandler)navigationHandler;

        handler.sortLocations();

        // After a configuration change the old adapter is dropped and rebuilt with the current
        // activity and a Glide manager tied to this fragment.
        if (DeviceUtil.hasConfigurationChanged(getActivity())) {
            adapter = null;
        }

        // Otherwise the existing adapter is refilled with the handler's current list.
        if (adapter != null) {
            adapter.setItems(handler.getLocations());
        } else {
            adapter = new LocationsAdapter(getActivity(), GlideHelper.with(this), getRowLayoutId(), handler.getLocations());
        }

        setListAdapter(adapter);

        // A new listener is added on every refresh, under the same id that LocationsMapController
        // uses. It reads the adapter field when an update arrives, so it works on whichever
        // adapter is current then.
        LocationMonitor.getInstance().addListener(new LocationMonitor.Listener() {
            @Override
            public String getListenerId() {
                return "handler_locations";
            }

            @Override
            public void onLocationUpdated(android.location.Location location) {
                handler.sortLocations();
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onLocationError(String s) {
            }
        });

        showContent();
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int selectedIndex, long id) {
        LocationsHandler handler = (LocationsHandler)navigationHandler;
        // Records the tapped row on the handler, then navigates from this activity.
        handler.selectedIndex = selectedIndex;
        handler.navigate(getActivity());
    }
    //endregion
}
