/*
 * Keeps one process-wide watcher that passes device location fixes and errors to listeners. Every
 * addListener calls startUpdates, which registers once for main-looper updates from GPS when
 * enabled, else the network provider. Fixes go out in listener insertion order, and the newest
 * stays readable through getLastLocation.
 */
package com.lanmetra.util;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.lanmetra.thechurchapp.TheChurchApp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Watches the device location for the screens that sort by distance. Listeners are kept by id:
 * adding one under an id already present replaces it. Updates start with the first listener,
 * once the location permission is granted.
 */
public class LocationMonitor implements LocationListener {
    private static final String TAG = "LocationMonitor";
    /**
     * Throttle hints passed to requestLocationUpdates: 60000 ms between fixes and 100 m of
     * movement.
     */
    private static final long MIN_TIME_MS = 60 * 1000;
    private static final float MIN_DISTANCE_M = 100;

    private static LocationMonitor instance;

    /**
     * Insertion-ordered; replacing an id keeps the old entry's place in the notification order.
     */
    private final Map<String, Listener> listeners = new LinkedHashMap<>();
    /**
     * Set only once requestLocationUpdates returns, so a start refused for permission or service
     * is retried by the next addListener.
     */
    private boolean updating;
    private Location lastLocation;

    public interface Listener {
        String getListenerId();

        void onLocationUpdated(Location location);

        void onLocationError(String message);
    }

    public static synchronized LocationMonitor getInstance() {
        if (instance == null) {
            instance = new LocationMonitor();
        }
        return instance;
    }

    private LocationMonitor() {
    }

    /**
     * The last fix delivered; null before the first one.
     */
    public Location getLastLocation() {
        return lastLocation;
    }

    public void addListener(Listener listener) {
        synchronized (listeners) {
            listeners.put(listener.getListenerId(), listener);
        }
        startUpdates();
    }

    private void startUpdates() {
        if (updating) return;
        if (!TheChurchApp.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            notifyError("Location permission not granted");
            return;
        }

        LocationManager manager = (LocationManager) TheChurchApp.getAppContext().getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            notifyError("No location service");
            return;
        }
        String provider = manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        try {
            manager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, this, Looper.getMainLooper());
            updating = true;
            // Only listeners present at this first start receive the cached fix; later ones wait
            // for the next update or read getLastLocation.
            Location last = manager.getLastKnownLocation(provider);
            if (last != null) {
                onLocationChanged(last);
            }
        } catch (SecurityException | IllegalArgumentException e) {
            Log.w(TAG, "Cannot start location updates: " + e);
            notifyError(e.getMessage());
        }
    }

    /**
     * Snapshot taken under the lock, so callbacks run unlocked and may add listeners without
     * disturbing the iteration.
     */
    private List<Listener> copyListeners() {
        synchronized (listeners) {
            return new ArrayList<>(listeners.values());
        }
    }

    private void notifyError(String message) {
        for (Listener listener : copyListeners()) {
            listener.onLocationError(message);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Stored before notifying, so listeners calling getLastLocation inside the callback see
        // this fix.
        lastLocation = location;
        for (Listener listener : copyListeners()) {
            listener.onLocationUpdated(location);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
        // Only reports the loss; updates stay registered and updating stays true, so no restart is
        // attempted.
        notifyError("Location provider disabled: " + provider);
    }
}
