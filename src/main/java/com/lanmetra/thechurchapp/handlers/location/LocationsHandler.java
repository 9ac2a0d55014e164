package com.lanmetra.thechurchapp.handlers.location;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.LocationMonitor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * The locations feed (XML, see LocationsParser). It shows as a map (LocationsFragment), or as a
 * list sorted by distance (NearbyLocationsFragment) when its name has the word "nearby", e.g.
 * "Locations nearby". The list is sorted in place, since the adapters hold it.
 */
public class LocationsHandler extends NavigationHandler {
    private final List<Location> locations = new ArrayList<>();
    private String title;

    /**
     * The location navigate() opens; -1 opens this handler's own screen.
     */
    public int selectedIndex = -1;

    protected HandlerFragment fragment = null;

    public LocationsHandler() {
        super();
        type = HandlerType.Locations;
    }

    @Override
    public String getTitle() {
        return title != null ? title : super.getTitle();
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void addLocation(Location location) {
        locations.add(location);
    }

    public List<Location> getLocations() {
        return locations;
    }

    /**
     * Nearest first, from the last fix; without a fix the feed order stays.
     */
    public void sortLocations() {
        final android.location.Location here = LocationMonitor.getInstance().getLastLocation();
        if (here == null) {
            return;
        }

        Collections.sort(locations, new Comparator<Location>() {
            @Override
            public int compare(Location a, Location b) {
                return Float.compare(a.distanceFrom(here), b.distanceFrom(here));
            }
        });
    }

    /**
     * Opens the location's page, or the place in a maps app when it has none.
     */
    public void navigateToLocationDetail(int index, Context context) {
        Location location = locations.get(index);
        if (location.url != null) {
            NavigationHandler.navigate("browser", location.url, context);
            return;
        }

        Uri uri = Uri.parse(String.format(Locale.US, "geo:%f,%f?q=%f,%f(%s)", location.latitude, location.longitude,
                location.latitude, location.longitude, Uri.encode(location.name)));
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    public void navigate(Context context, int flags, int customFlags) {
        if (selectedIndex >= 0) {
            int index = selectedIndex;
            selectedIndex = -1;
            navigateToLocationDetail(index, context);
            return;
        }

        super.navigate(context, flags, customFlags);
    }

    @Override
    public ContentParser getParser() {
        // The parser only appends, so each parse starts from an empty list.
        locations.clear();
        return new LocationsParser();
    }

    @Override
    public HandlerFragment getFragment() {
        if (fragment == null) {
            boolean nearby = handlerName != null && handlerName.toLowerCase(Locale.US).contains("nearby");
            fragment = nearby ? new NearbyLocationsFragment(this) : new LocationsFragment(this);
        }
        return fragment;
    }

    @Override
    public void resetFragment() {
        fragment = null;
    }
}
