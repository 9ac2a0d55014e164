/*
 * Drives the locations screen: a map with pins, a right-hand drawer list of the handler's
 * locations and a popup card for the selected one. createView must run first to inflate the layout
 * and the map. initializeContent then sorts the locations, binds the list adapter, wires the
 * drawer and places the pins. A selection from either a list row or a pin goes through
 * selectLocation, which syncs the list's check state, fills and shows the popup and focuses the
 * map around it. Updates from the shared location monitor re-sort the list and reset the pins.
 */
package com.lanmetra.thechurchapp.handlers.location;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.ecclesiahollywood.R;
import com.lanmetra.util.LocationMonitor;
import com.lanmetra.util.ViewUtil;
import com.lanmetra.util.glide.GlideRequestManager;
import com.lanmetra.widgets.appMenu.AppMenu;
import com.lanmetra.widgets.map.BaseMapController;
import com.lanmetra.widgets.map.LocationsMapView;

import java.util.ArrayList;
import java.util.List;

public class LocationsMapController extends BaseMapController implements AdapterView.OnItemClickListener, LocationMonitor.Listener, LocationsMapView.OnSelectionChangedListener {
    private LocationsAdapter adapter;
    private LocationsHandler locationsHandler;
    private View rootView;

    public LocationsMapController(GlideRequestManager manager, LocationsHandler locationsHandler, Context context) {
        super(context);
        this.glideRequestManager = manager;
        this.locationsHandler = locationsHandler;
        // The controller registers itself with the location monitor singleton as soon as it is
        // constructed.
        LocationMonitor.getInstance().addListener(this);
    }

    /**
     * Collects the screen rectangles that focusPin should keep the chosen pin out of. For example,
     * on a 1080×1920 map with the popup bottom at 400, the only exclusion is Rect(0, 400, 1080,
     * 1920).
     */
    private void updatePopupExclusion(int index) {
        // Map areas covered by the popup (and the side panel in landscape)
        final List<Rect> exclusions = new ArrayList<>();
        int screenWidth = mapView.getWidth();
        int screenHeight = mapView.getHeight();
        View popupContainer = rootView.findViewById(R.id.locationPopup);
        exclusions.add(new Rect(0, popupContainer.getBottom(), screenWidth, screenHeight));
        // A map wider than it is tall counts as landscape, where the whole area to the right of
        // the popup is excluded as well.
        if (screenWidth > screenHeight)
            exclusions.add(new Rect(popupContainer.getRight(), 0, screenWidth, screenHeight));
        mapView.focusPin(index, exclusions);
    }

    private void setupDrawer() {
        final DrawerLayout drawer = (DrawerLayout)rootView.findViewById(R.id.drawer);
        final View drawerButton = rootView.findViewById(R.id.drawerMenuButton);
        if (drawer != null && drawerButton != null) {
            drawer.setScrimColor(ContextCompat.getColor(TheChurchApp.getAppContext(), R.color.table_drawer_scrim));
            drawer.setDrawerShadow(R.drawable.shadow_drawermenu_left, Gravity.RIGHT);

            // Locks the app's menu drawer while this right-hand drawer is open and unlocks it when
            // it closes.
            drawer.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
                @Override
                public void onDrawerClosed(View drawerView) {
                    AppMenu.setDrawerLocked(context, false);
                }

                @Override
                public void onDrawerOpened(View drawerView) {
                    AppMenu.setDrawerLocked(context, true);
                }
            });

            // A drawer that is already open fires no open event, so the lock is applied here as
            // well.
            if (drawer.isDrawerOpen(Gravity.RIGHT))
                AppMenu.setDrawerLocked(context, true);

            drawerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    drawer.openDrawer(Gravity.RIGHT);
                }
            });
        }

        ViewUtil.animateVisibility(drawerButton, true, context);
    }

    @Override
    public String getListenerId() {
        return "handler_locations";
    }

    /**
     * A negative index clears the selection and hides the popup. Any other index must lie within
     * the handler's location list.
     */
    public void selectLocation(int index) {
        ListView listView = getListView();
        int currentIndex = listView.getCheckedItemPosition();

        // Unchecking the old row first leaves at most the new row checked.
        if (currentIndex >= 0)
            listView.setItemChecked(currentIndex, false);
        if (index >= 0)
            listView.setItemChecked(index, true);

        View popupView = rootView.findViewById(R.id.locationPopup);
        // The index travels in the popup's tag, so the click listener reads the current selection
        // at click time.
        popupView.setTag(index);

        if (index >= 0) {
            popupView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int idx = (Integer)v.getTag();
                    locationsHandler.navigateToLocationDetail(idx, context);
                }
            });
            Location location = locationsHandler.getLocations().get(index);
            // The popup is kept invisible while the row for this index is bound into it, and then
            // it is animated in.
            popupView.setVisibility(View.INVISIBLE);
            // Passes the popup as getView's reusable view, so the adapter binds this location's
            // row into the popup instead of a new view.
            adapter.getView(index, popupView, null);
            popupView.requestLayout();
            ViewUtil.animateVisibility(popupView, true, context);
            updatePopupExclusion(index);
        } else {
            popupView.setOnClickListener(null);
            // The hide animation runs only when the popup is not already invisible.
            boolean isInvisible = popupView.getVisibility() == View.INVISIBLE;
            if (!isInvisible)
                ViewUtil.animateVisibility(popupView, false, context);
        }
    }

    @Override
    public void onLocationUpdated(android.location.Location location) {
        // Sorting always runs, but the list and pins are refreshed only once initializeContent has
        // created the adapter.
        locationsHandler.sortLocations();
        if (adapter != null) {
            adapter.notifyDataSetChanged();

            mapView.setLocationPins(locationsHandler.getLocations());
        }
    }

    @Override
    public void onLocationError(String s) {
    }

    @Override
    public void onSelectionChanged(int index) {
        selectLocation(index);
    }

    @Override
    public View createView() {
        // The layout is inflated without a parent, and the caller attaches the returned root.
        rootView = ViewUtil.inflateLayout(R.layout.locations_map, null, context);

        initMapView();

        mapView.setClickable(true);
        mapView.setOnSelectionChangedListener(this);
        ViewGroup contentContainer = (ViewGroup)rootView.findViewById(R.id.contentContainer);
        // Index 0 makes the map the first child of the container, so views the layout adds after
        // it draw on top.
        contentContainer.addView(mapView, 0);
        return rootView;
    }

    /**
     * Looks the list up from rootView on every call, so it must not be used before createView or
     * after destroy.
     */
    public ListView getListView() {
        return (ListView)rootView.findViewById(android.R.id.list);
    }

    @Override
    public void destroy() {
        super.destroy();
        // After this, onLocationUpdated skips its list and pin refresh because the adapter is
        // null.
        adapter = null;
        rootView = null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
        selectLocation(index);
        mapView.selectPin(index);
        DrawerLayout drawer = (DrawerLayout)rootView.findViewById(R.id.drawer);
        if (drawer != null)
            drawer.closeDrawer(Gravity.RIGHT);
    }

    @Override
    public void initializeContent() {
        Log.d("LocationsMapController", "Initializing map content");

        List<Location> locations = locationsHandler.getLocations();

        // Null or empty locations show the empty view instead of the list and pins.
        if (locations != null && locations.size() > 0) {
            ViewUtil.animateVisibility(rootView.findViewById(R.id.loading_spinner), false, context);

            View popupContainer = rootView.findViewById(R.id.locationPopup);
            // An alpha of 240 out of 255 keeps the popup background nearly opaque.
            if (popupContainer != null)
                popupContainer.getBackground().setAlpha(240);

            ListView listView = getListView();

            // The list is sorted before the adapter and the pins take it.
            locationsHandler.sortLocations();
            adapter = new LocationsAdapter(context, glideRequestManager, R.layout.location_item, locations);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(this);

            setupDrawer();

            mapView.setLocationPins(locations);

            // With no known user position, the map zooms to fit all the pins.
            if (userLocation == null)
                mapView.zoomToPins();
        } else {
            showEmptyView();
        }
    }
}
