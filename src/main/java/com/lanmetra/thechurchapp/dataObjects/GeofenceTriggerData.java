package com.lanmetra.thechurchapp.dataObjects;

import android.location.Location;

import com.google.gson.annotations.Expose;

/**
 * A trigger that fires when the device enters (or, with transition "exit", leaves) a circle
 * around a point. JSON: {"type":"geofence","id":..,"latitude":..,"longitude":..,"radius":..,
 * "transition":"enter"|"exit"}.
 */
public class GeofenceTriggerData extends TriggerData {
    public static final String TRANSITION_EXIT = "exit";

    @Expose public double latitude;
    @Expose public double longitude;
    /** Radius in metres. */
    @Expose public float radius = 100;
    @Expose public String transition;

    public GeofenceTriggerData() {
        type = "geofence";
    }

    public boolean contains(Location location) {
        float[] distance = new float[1];
        Location.distanceBetween(latitude, longitude, location.getLatitude(), location.getLongitude(), distance);
        return distance[0] <= radius;
    }

    public boolean firesOnExit() {
        return TRANSITION_EXIT.equals(transition);
    }
}
