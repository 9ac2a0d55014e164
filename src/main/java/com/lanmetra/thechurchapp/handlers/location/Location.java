package com.lanmetra.thechurchapp.handlers.location;

import java.util.Locale;

/**
 * One place of a locations feed: a map pin, a list row and a detail target.
 */
public class Location {
    private static final double METERS_PER_MILE = 1609.344;

    public String name;
    public String address;
    public String description;
    public double latitude;
    public double longitude;
    /**
     * Image shown in the row.
     */
    public String imageUrl;
    /**
     * Page opened as the location's detail; without one the place opens in a maps app.
     */
    public String url;

    /**
     * Metres from the given fix to this place.
     */
    public float distanceFrom(android.location.Location from) {
        float[] results = new float[1];
        android.location.Location.distanceBetween(from.getLatitude(), from.getLongitude(), latitude, longitude, results);
        return results[0];
    }

    /**
     * The distance as the row shows it ("2.4 mi"; "2.4 km" outside the US); null without a fix.
     */
    public String getDistanceText(android.location.Location from) {
        if (from == null) {
            return null;
        }

        float meters = distanceFrom(from);
        return Locale.US.getCountry().equals(Locale.getDefault().getCountry())
                ? String.format(Locale.getDefault(), "%.1f mi", meters / METERS_PER_MILE)
                : String.format(Locale.getDefault(), "%.1f km", meters / 1000);
    }
}
