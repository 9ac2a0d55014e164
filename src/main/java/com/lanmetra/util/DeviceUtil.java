package com.lanmetra.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;

import com.lanmetra.thechurchapp.TheChurchApp;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public final class DeviceUtil {

    // Smallest screen width, in dp, from which a device counts as a tablet
    private static final int TABLET_MIN_WIDTH_DP = 600;

    // Last configuration seen per activity class, for hasConfigurationChanged
    private static final Map<String, Configuration> lastConfigurations = new HashMap<>();

    private DeviceUtil() {
    }

    public static DisplayMetrics getDisplayMetrics() {
        return TheChurchApp.getAppContext().getResources().getDisplayMetrics();
    }

    public static int getScreenWidth() {
        return getDisplayMetrics().widthPixels;
    }

    /**
     * Edge of a square image at device size: the shorter screen side, in pixels.
     */
    public static int getDisplaySize() {
        DisplayMetrics metrics = getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * "widthxheight" in pixels.
     */
    public static String getScreenResolution() {
        DisplayMetrics metrics = getDisplayMetrics();
        return metrics.widthPixels + "x" + metrics.heightPixels;
    }

    /**
     * The device's current offset from UTC, in minutes.
     */
    public static String getTimezoneOffset() {
        int offsetMs = TimeZone.getDefault().getOffset(System.currentTimeMillis());
        return String.valueOf(offsetMs / 60000);
    }

    public static String getDeviceType() {
        return isTablet() ? "tablet" : "phone";
    }

    public static boolean isTablet() {
        return isTablet(TheChurchApp.getAppContext());
    }

    public static boolean isTablet(Context context) {
        if (context == null) context = TheChurchApp.getAppContext();
        return context.getResources().getConfiguration().smallestScreenWidthDp >= TABLET_MIN_WIDTH_DP;
    }

    /**
     * The app runs on phones and tablets only: televisions, watches, cars and appliances are
     * turned away.
     */
    public static boolean isUnsupportedDevice() {
        int uiMode = TheChurchApp.getAppContext().getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_TYPE_MASK;
        return uiMode == Configuration.UI_MODE_TYPE_TELEVISION
                || uiMode == Configuration.UI_MODE_TYPE_WATCH
                || uiMode == Configuration.UI_MODE_TYPE_CAR
                || uiMode == Configuration.UI_MODE_TYPE_APPLIANCE;
    }

    /**
     * Tablets rotate freely; phones are held to the orientation the screens ask for.
     */
    public static boolean isOrientationUnrestricted() {
        return isTablet();
    }

    /**
     * Whether the orientation of a restricted device comes from the shown fragment rather than
     * from the fixed portrait default.
     */
    public static boolean usesFragmentOrientation() {
        return false;
    }

    /**
     * The part of the window the view's root can draw in, less the system bars.
     */
    public static Rect getViewRect(View view) {
        Rect rect = new Rect();
        if (view != null) view.getWindowVisibleDisplayFrame(rect);
        return rect;
    }

    /**
     * Whether the activity's configuration (orientation, size, ...) differs from the one seen at
     * the last check for an activity of its kind, so adapters built before must be rebuilt.
     */
    public static boolean hasConfigurationChanged(Activity activity) {
        if (activity == null) return false;
        Configuration current = new Configuration(activity.getResources().getConfiguration());
        String key = activity.getClass().getName();
        Configuration last;
        synchronized (lastConfigurations) {
            last = lastConfigurations.put(key, current);
        }
        return last != null && last.diff(current) != 0;
    }
}
