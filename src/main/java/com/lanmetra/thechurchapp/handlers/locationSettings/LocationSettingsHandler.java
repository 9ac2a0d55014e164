/*
 * Either asks the user for the fine location permission or, once it is granted, opens this app's
 * details page in the system settings. The permission answer goes to the activity's permission
 * callback with REQUEST_LOCATION_PERMISSION as its request code.
 */
package com.lanmetra.thechurchapp.handlers.locationSettings;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

/**
 * "locationSettings": lets the user grant the location permission, or, once granted, opens the
 * app's system settings where it can be taken back.
 */
public class LocationSettingsHandler extends NavigationHandler {
    /**
     * Request code passed to requestPermissions, so the activity can tell this answer apart from
     * others in its permission result callback.
     */
    public static final int REQUEST_LOCATION_PERMISSION = 0x10C;

    public LocationSettingsHandler() {
        super();
        type = HandlerType.LocationSettings;
    }

    /**
     * Whether the device has a location service.
     */
    public boolean isSupported() {
        // getSystemService gives null when the device has no such service.
        return TheChurchApp.getAppContext().getSystemService(Context.LOCATION_SERVICE) != null;
    }

    @Override
    public void navigate(Context context, int flags, int customFlags) {
        // Only an Activity can show the permission dialog, so from any other context the code
        // falls through to the settings page even without the permission.
        if (!TheChurchApp.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION) && context instanceof Activity) {
            ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION_PERMISSION);
            return;
        }

        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.getPackageName(), null));
        intent.addFlags(flags);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
