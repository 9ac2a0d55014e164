/*
 * Singleton that registers a geofence receiver on the application context and supplies the log tag
 * that receiver uses.
 */
package com.lanmetra.util;

import android.content.IntentFilter;

import com.lanmetra.thechurchapp.TheChurchApp;

public final class GeofenceBroadcastRegistrar {

    private static String tag;

    public static final GeofenceBroadcastRegistrar instance;

    public final void registerReceiver() {
        // Each call registers a new receiver instance, so two calls mean each broadcast is handled
        // twice.
        GeofenceBroadcastReceiver geofenceBroadcastReceiver = new GeofenceBroadcastReceiver();
        TheChurchApp.getAppContext().registerReceiver(geofenceBroadcastReceiver, new IntentFilter(TriggerActionManager.ACTION_RECEIVE_GEOFENCE));
    }

    /**
     * The argument is ignored; all callers get the same tag.
     */
    public static final String getTag(GeofenceBroadcastRegistrar registrar) {
        return tag;
    }

    private GeofenceBroadcastRegistrar() {
    }

    static {

        instance = new GeofenceBroadcastRegistrar();
        tag = "BroadcastReceive";
    }
}
