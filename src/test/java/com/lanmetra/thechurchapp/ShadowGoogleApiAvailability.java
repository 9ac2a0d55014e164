package com.lanmetra.thechurchapp;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host part: the device has Google Play services (Robolectric's has no signed Play services
 * package), for tests of paths that need them, such as push registration.
 */
@Implements(className = "com.google.android.gms.common.GoogleApiAvailability")
public class ShadowGoogleApiAvailability {
    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
