/*
 * Singleton that deep-copies handlers through Gson and persists them as class-name plus JSON
 * pairs, which the constructor reloads by reflection. refresh consumes due non-geofence triggers,
 * dispatches their handlers, and then updateGeofences rebuilds the geofence list from what is
 * left. updateGeofences also starts or stops the location broadcasts. The ids of geofences the
 * device is inside are persisted too, so enter and exit changes survive restarts. Public methods
 * except dispatch(Geofence) are synchronized on the instance.
 */
package com.lanmetra.util;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.dataObjects.GeofenceTriggerData;
import com.lanmetra.thechurchapp.dataObjects.TriggerData;
import com.lanmetra.thechurchapp.handlers.common.BaseHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Keeps the handlers that carry triggers (in the preferences, so they outlive the process) and
 * runs each one when a trigger fires: a time trigger once its date has passed (checked on
 * refresh), a geofence when the device enters or leaves it. The geofences are watched through
 * location updates broadcast as ACTION_RECEIVE_GEOFENCE; GeofenceIntentService matches them.
 */
public class TriggerActionManager {
    private static final String TAG = "TriggerActionManager";
    public static final String ACTION_RECEIVE_GEOFENCE = "com.lanmetra.thechurchapp.api.geofencing.ACTION_RECEIVE_GEOFENCE";
    private static final String PREF_HANDLERS = "trigger_action_handlers";
    private static final String PREF_INSIDE = "trigger_action_inside_geofences";
    /**
     * Location updates come at most every 60,000 ms and only after a move of 25 m.
     */
    private static final long LOCATION_MIN_TIME_MS = 60 * 1000;
    private static final float LOCATION_MIN_DISTANCE_M = 25;

    private static TriggerActionManager instance;

    /**
     * One geofence trigger of a kept handler.
     */
    public static class Geofence {
        public final String requestId;
        public final GeofenceTriggerData data;
        /**
         * The handler to run when this geofence fires, reached only through dispatch(Geofence).
         */
        private final BaseHandler handler;

        Geofence(String requestId, GeofenceTriggerData data, BaseHandler handler) {
            this.requestId = requestId;
            this.data = data;
            this.handler = handler;
        }
    }

    /**
     * One persisted handler; the class name lets load rebuild the right subclass, which the JSON
     * alone does not record.
     */
    private static class StoredHandler {
        String className;
        String json;
    }

    /**
     * Holds copies made by copyOf, so later changes to a caller's handler do not alter what is
     * kept and saved.
     */
    private final List<BaseHandler> handlers = new ArrayList<>();
    private final List<Geofence> geofences = new ArrayList<>();
    private final Set<String> insideGeofences = new HashSet<>();
    /**
     * Non-null only while updates are requested; it prevents a second request and is what
     * removeUpdates cancels.
     */
    private PendingIntent locationIntent = null;

    public static synchronized TriggerActionManager getInstance() {
        if (instance == null) {
            instance = new TriggerActionManager();
            instance.updateGeofences();
        }
        return instance;
    }

    private TriggerActionManager() {
        load();
        // Copied into our own set, since a set returned by the preferences must not be changed.
        insideGeofences.addAll(TheChurchApp.getPreferences().getStringSet(PREF_INSIDE, new HashSet<String>()));
    }

    /**
     * Keeps the handler (replacing one with the same identifier) and runs any time trigger that is
     * already due.
     */
    public synchronized void add(BaseHandler handler) {
        // A handler with a null identifier replaces nothing, so each such add keeps another entry.
        removeHandler(handler.identifier);
        handlers.add(copyOf(handler));
        save();
        // refresh saves again when it consumed triggers and re-runs updateGeofences for the new
        // handler.
        refresh();
    }

    public synchronized void remove(BaseHandler handler) {
        // When no handler had that identifier, nothing is saved or rewatched.
        if (removeHandler(handler.identifier)) {
            save();
            updateGeofences();
        }
    }

    /**
     * Runs the handlers whose time triggers are due (each time trigger fires once), drops the
     * handlers left without triggers, and watches the geofences of the rest.
     */
    public synchronized void refresh() {
        boolean changed = false;
        // Loops over a copy because handlers.remove below would break iteration over the list
        // itself.
        for (BaseHandler handler : new ArrayList<>(handlers)) {
            boolean due = false;
            Iterator<TriggerData> iterator = handler.triggers.iterator();
            while (iterator.hasNext()) {
                TriggerData trigger = iterator.next();
                // Null triggers are dropped without firing, and geofence triggers never fire here;
                // a handler with one due time trigger and one geofence runs once and stays kept
                // for the geofence.
                if (trigger == null || (!(trigger instanceof GeofenceTriggerData) && trigger.isDue())) {
                    iterator.remove();
                    due |= trigger != null;
                    changed = true;
                }
            }
            if (due) {
                dispatch(handler);
            }
            // A handler whose triggers all fired or were null is dropped after it ran.
            if (handler.triggers.isEmpty()) {
                handlers.remove(handler);
                changed = true;
            }
        }
        if (changed) {
            save();
        }
        updateGeofences();
    }

    public synchronized List<Geofence> getGeofences() {
        return new ArrayList<>(geofences);
    }

    /**
     * Records whether the device is inside the geofence and returns whether it was before.
     */
    public synchronized boolean setInside(Geofence geofence, boolean inside) {
        // Returning the old state lets the caller tell a real enter or exit from a repeated
        // report.
        boolean wasInside = insideGeofences.contains(geofence.requestId);
        if (inside != wasInside) {
            if (inside)
                insideGeofences.add(geofence.requestId);
            else
                insideGeofences.remove(geofence.requestId);
            // A fresh copy goes to the preferences so later changes to insideGeofences do not
            // touch the stored set.
            TheChurchApp.getPreferences().edit().putStringSet(PREF_INSIDE, new HashSet<>(insideGeofences)).apply();
        }
        return wasInside;
    }

    public void dispatch(Geofence geofence) {
        dispatch(geofence.handler);
    }

    /**
     * Runs a copy of the handler without its triggers (so it shows instead of being kept again),
     * on the main thread.
     */
    private void dispatch(BaseHandler handler) {
        // The copy keeps the clearing of triggers and command from affecting the kept handler.
        final BaseHandler action = copyOf(handler);
        action.triggers = null;
        action.command = null;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Only NavigationHandler actions do anything here; other handler types are posted
                // and ignored.
                if (action instanceof NavigationHandler)
                    ((NavigationHandler) action).navigate(TheChurchApp.getAppContext());
            }
        });
    }

    private boolean removeHandler(String identifier) {
        if (identifier == null)
            return false;
        for (Iterator<BaseHandler> iterator = handlers.iterator(); iterator.hasNext(); ) {
            if (identifier.equals(iterator.next().identifier)) {
                iterator.remove();
                return true;
            }
        }
        return false;
    }

    /**
     * Rebuilds the geofence list and starts or stops the location updates that feed it.
     */
    private void updateGeofences() {
        geofences.clear();
        for (int h = 0; h < handlers.size(); h++) {
            BaseHandler handler = handlers.get(h);
            for (int i = 0; i < handler.triggers.size(); i++) {
                TriggerData trigger = handler.triggers.get(i);
                if (trigger instanceof GeofenceTriggerData) {
                    // For handler "news" with trigger "mass" the id is "news#mass"; without
                    // identifiers, the first trigger of the third handler is "handler2#0", an id
                    // that shifts when earlier handlers or triggers are removed.
                    String id = (handler.identifier != null ? handler.identifier : "handler" + h) + "#"
                            + (trigger.identifier != null ? trigger.identifier : String.valueOf(i));
                    geofences.add(new Geofence(id, (GeofenceTriggerData) trigger, handler));
                }
            }
        }

        Context context = TheChurchApp.getAppContext();
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Without a location service the list is still rebuilt, but nothing is watched.
        if (locationManager == null)
            return;

        if (geofences.isEmpty()) {
            if (locationIntent != null) {
                locationManager.removeUpdates(locationIntent);
                locationIntent = null;
            }
            return;
        }
        // Already watching, or no fine-location permission: nothing is requested now, and a later
        // call can retry.
        if (locationIntent != null || !TheChurchApp.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION))
            return;

        // setPackage keeps the broadcast inside this app.
        Intent intent = new Intent(ACTION_RECEIVE_GEOFENCE).setPackage(context.getPackageName());
        // The location manager adds the location to the intent, so it must stay mutable.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
        // The same request code and intent give the same PendingIntent on each call.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, flags);
        // The network provider is used when enabled, GPS otherwise.
        String provider = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
        try {
            locationManager.requestLocationUpdates(provider, LOCATION_MIN_TIME_MS, LOCATION_MIN_DISTANCE_M, pendingIntent);
            // Set only after a successful request, so a failed one leaves the next updateGeofences
            // free to try again.
            locationIntent = pendingIntent;
        } catch (SecurityException | IllegalArgumentException e) {
            Log.e(TAG, "Geofences not watched: " + e);
        }
    }

    private static Gson gsonFor(BaseHandler handler) {
        return handler.createBaseGsonBuilder().create();
    }

    private static BaseHandler copyOf(BaseHandler handler) {
        Gson gson = gsonFor(handler);
        // A JSON round trip through the handler's own Gson setup, so fields that setup leaves out
        // are missing from the copy.
        return gson.fromJson(gson.toJson(handler), handler.getClass());
    }

    private void load() {
        String json = TheChurchApp.getPreferences().getString(PREF_HANDLERS, null);
        if (json == null)
            return;
        List<StoredHandler> stored = new Gson().fromJson(json, new TypeToken<List<StoredHandler>>() {}.getType());
        for (StoredHandler entry : stored) {
            try {
                // Needs an accessible no-argument constructor; a failure here drops only this
                // entry.
                BaseHandler prototype = (BaseHandler) Class.forName(entry.className).newInstance();
                // The prototype's own Gson setup is used so each subclass reads its fields the way
                // it wrote them.
                BaseHandler handler = gsonFor(prototype).fromJson(entry.json, prototype.getClass());
                // Handlers without a trigger list are skipped, since refresh and updateGeofences
                // iterate it unchecked.
                if (handler != null && handler.triggers != null)
                    handlers.add(handler);
            } catch (Exception e) {
                Log.e(TAG, "Dropped stored handler " + entry.className + ": " + e);
            }
        }
    }

    private void save() {
        List<StoredHandler> stored = new ArrayList<>();
        for (BaseHandler handler : handlers) {
            StoredHandler entry = new StoredHandler();
            entry.className = handler.getClass().getName();
            // Each handler is written with its own Gson setup and the list with a plain one, so
            // the stored value is JSON holding JSON strings.
            entry.json = gsonFor(handler).toJson(handler);
            stored.add(entry);
        }
        TheChurchApp.getPreferences().edit().putString(PREF_HANDLERS, new Gson().toJson(stored)).apply();
    }
}
