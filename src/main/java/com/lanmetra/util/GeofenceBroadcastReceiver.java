/*
 * Logs an analytics event for each geofence broadcast and hands the unchanged intent to
 * GeofenceIntentService as queued work with job id 1. Ordered broadcasts are marked with an OK
 * result.
 */
package com.lanmetra.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lanmetra.thechurchapp.api.geofencing.GeofenceIntentService;


/**
 * Broadcast receiver for geofence events; hands them to {@link GeofenceIntentService}.
 */
public final class GeofenceBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AnalyticsTracker.INSTANCE.logEvent("geofence_broadcast_receive", null);
        String tag = GeofenceBroadcastRegistrar.getTag(GeofenceBroadcastRegistrar.instance);
        Log.d(tag, String.format("%s started", tag));
        GeofenceIntentService.enqueueWork(context, new ComponentName(context.getPackageName(), GeofenceIntentService.class
                .getName()), 1, intent);
        if (isOrderedBroadcast()) {
            // Reported only to ordered broadcasts.
            setResultCode(Activity.RESULT_OK);
        }
    }

    /**
     * Package-private, so instances come from this package, as GeofenceBroadcastRegistrar creates
     * them.
     */
    GeofenceBroadcastReceiver() {
    }
}
