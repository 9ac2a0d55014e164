/*
 * Wraps Glide's entry points and casts each request manager to GlideRequestManager. The cast holds
 * because TCAGlideModule installs GlideRequestManager::new as the request manager factory.
 */
package com.lanmetra.util.glide;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.bumptech.glide.Glide;

public final class GlideHelper {
    public static Glide get(Context context) {
        return Glide.get(context);
    }

    public static GlideRequestManager with(Activity activity) {
        return (GlideRequestManager) Glide.with(activity);
    }

    public static GlideRequestManager with(Fragment fragment) {
        return (GlideRequestManager) Glide.with(fragment);
    }

    public static GlideRequestManager with(FragmentActivity activity) {
        return (GlideRequestManager) Glide.with(activity);
    }

    /**
     * Takes any Context; Glide picks the manager's scope from the context type.
     */
    public static GlideRequestManager retrieveManager(Context context) {
        return (GlideRequestManager) Glide.with(context);
    }
}
