/*
 * Tints an activity's bar container, window background and, on Lollipop and later, its recents
 * entry with a color taken from an ApplicationInstance's top bar color. applyTheme uses the
 * instance associated with the activity when it differs from the current instance. Otherwise it
 * goes through applyDefaultTheme and applyThemeToGroup to getInstanceForTheming.
 * applyThemeInstance replaces a color that lacks contrast against white with black. It then hands
 * the color to applyBackgroundColor, which searches the given parent, or the whole activity when
 * parent is null.
 */
package com.lanmetra.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v7.mediarouter.R;
import android.view.View;
import android.view.ViewGroup;

public class ActivityTheme {
    public static void applyTheme(Activity activity) {
        ApplicationInstance associatedInstance = AppUtil.getAssociatedInstance(activity);
        // A null associated instance, or one that is already current, falls through to the default
        // theming path.
        boolean useAssociatedTheme = (associatedInstance != null) && ApplicationInstance.getCurrentInstance() != associatedInstance;
        if (useAssociatedTheme) {
            applyThemeInstance(activity, null, associatedInstance);
        } else {
            applyDefaultTheme(activity);
        }
    }

    public static void applyThemeToGroup(Activity activity, ViewGroup parent) {
        ApplicationInstance instance = ApplicationInstance.getInstanceForTheming();
        applyThemeInstance(activity, parent, instance);
    }

    public static void applyBackgroundColor(Activity activity, ViewGroup parent, int backgroundColor) {
        int[] ids = { R.id.action_bar_container, com.lanmetra.thechurchapp.ecclesiahollywood.R.id.app_bar };
        boolean actionBar = false;
        // A transparent color tints nothing, so actionBar stays false and the window background
        // below is cleared to null.
        if (backgroundColor != Color.TRANSPARENT) {
            for (int id : ids) {
                View container = parent != null ? parent.findViewById(id) : activity.findViewById(id);
                if (container != null) {
                    container.setBackgroundColor(backgroundColor);
                    // Only the action bar container decides the window and recents tint; tinting
                    // just the app bar leaves the window background null.
                    if (id == R.id.action_bar_container) {
                        actionBar = true;
                    }
                }
            }
        }

        // Use a flat color window background once an action bar has been tinted.
        activity.getWindow().setBackgroundDrawable(actionBar ? new ColorDrawable(backgroundColor) : null);

        // Tint the recents entry with the same color.
        if (actionBar && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.setTaskDescription(new ActivityManager.TaskDescription(activity.getString(com.lanmetra.thechurchapp.ecclesiahollywood.R.string.app_name), null, backgroundColor));
        }
    }

    public static void applyThemeInstance(Activity activity, ViewGroup parent, ApplicationInstance instance) {
        // With no instance the activity is left exactly as it was.
        if (instance == null) return;
        
        // Use the top bar color for the action bar color.
        int primaryColor = instance.getTopBarColor();
        // For example, a pale top bar color fails the check against white, so black is passed on
        // instead.
        if (!ColorUtil.hasSufficientContrast(primaryColor, Color.WHITE))
            primaryColor = Color.BLACK;

        applyBackgroundColor(activity, parent, primaryColor);
    }

    public static void applyDefaultTheme(Activity activity) {
        applyThemeToGroup(activity, null);
    }
}
