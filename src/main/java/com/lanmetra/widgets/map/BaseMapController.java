package com.lanmetra.widgets.map;

import android.content.Context;
import android.view.View;

import com.lanmetra.thechurchapp.ecclesiahollywood.R;
import com.lanmetra.util.LocationMonitor;
import com.lanmetra.util.ViewUtil;
import com.lanmetra.util.glide.GlideRequestManager;

/**
 * Builds and fills the view of a MapHandlerFragment around a LocationsMapView. The fragment
 * keeps the controller when its view is recreated and hands it the new context and Glide
 * manager.
 */
public abstract class BaseMapController {
    protected Context context;
    protected GlideRequestManager glideRequestManager;
    protected LocationsMapView mapView;
    /**
     * The last fix when the map was made; null without one.
     */
    protected android.location.Location userLocation;

    public BaseMapController(Context context) {
        this.context = context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setRequestManager(GlideRequestManager requestManager) {
        this.glideRequestManager = requestManager;
    }

    protected void initMapView() {
        mapView = new LocationsMapView(context);
        userLocation = LocationMonitor.getInstance().getLastLocation();
    }

    /**
     * Shows the "no locations" text of the view in place of the map and the spinner.
     */
    public void showEmptyView() {
        View root = mapView.getRootView();
        ViewUtil.setVisible(root.findViewById(R.id.loading_spinner), false);
        ViewUtil.setVisible(root.findViewById(R.id.map_empty), true);
        ViewUtil.setVisible(mapView, false);
    }

    /**
     * Drops the view; createView builds a new one.
     */
    public void destroy() {
        mapView = null;
    }

    /**
     * The screen's view, with mapView (initMapView) in it.
     */
    public abstract View createView();

    /**
     * Puts the handler's data into the view.
     */
    public abstract void initializeContent();
}
