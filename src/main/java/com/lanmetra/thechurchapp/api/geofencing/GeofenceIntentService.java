package com.lanmetra.thechurchapp.api.geofencing;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;

import com.lanmetra.util.TriggerActionManager;

/**
 * Handles a geofence broadcast: the location it carries is matched against the geofences that
 * TriggerActionManager watches, and the handler of each geofence entered (or, for an exit
 * geofence, left) is run. Queued with the inherited static enqueueWork.
 */
public class GeofenceIntentService extends JobIntentService {

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        Location location = intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED);
        if (location == null)
            return;

        TriggerActionManager manager = TriggerActionManager.getInstance();
        for (TriggerActionManager.Geofence geofence : manager.getGeofences()) {
            boolean inside = geofence.data.contains(location);
            boolean wasInside = manager.setInside(geofence, inside);
            if (inside != wasInside && inside != geofence.data.firesOnExit())
                manager.dispatch(geofence);
        }
    }
}
