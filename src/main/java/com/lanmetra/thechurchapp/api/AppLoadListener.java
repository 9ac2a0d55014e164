package com.lanmetra.thechurchapp.api;

import com.lanmetra.thechurchapp.dataObjects.AppLoadContext;
import com.lanmetra.util.ApplicationInstance;

/**
 * Results of {@link ApiConfig#loadApp}. The loader calls both names of each result, so a
 * listener implements whichever set it uses.
 */
public interface AppLoadListener {
    default void onAppInstanceReady(ApplicationInstance instance) { }

    default void onAppLoadFailed(ApplicationInstance instance, AppLoadContext context, Exception error) { }

    default void onAppUpdated(ApplicationInstance instance) { }

    default void onInstanceLoaded(ApplicationInstance instance) { }

    default void onInstanceLoadFailed(ApplicationInstance instance, AppLoadContext context, Exception error) { }

    default void onInstanceUnloaded(ApplicationInstance instance) { }
}
