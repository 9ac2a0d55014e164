/*
 * Reports whether the active network is connected, using the system ConnectivityManager of the app
 * context. A missing manager or no active network counts as offline.
 */
package com.lanmetra.util.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lanmetra.thechurchapp.TheChurchApp;

/**
 * Network state helpers.
 */
public class NetworkUtil {

    /**
     * True when the device has a connected network.
     */
    public static boolean isOnline() {
        ConnectivityManager manager = (ConnectivityManager) TheChurchApp.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
