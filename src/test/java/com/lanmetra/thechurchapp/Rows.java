package com.lanmetra.thechurchapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

import org.robolectric.RuntimeEnvironment;

/**
 * Lists of the sample app for the tests: the "More" list (the last row of the Sermons tab opens
 * it) and taps on the row that shows a title, as a user's tap would make them.
 */
public final class Rows {
    public static final String MORE_FEED = "apps/ECCLESIAHOLLYWOOD/feeds/more.json";

    private Rows() {
    }

    /** Starts the More list from the intent its row in the Sermons tab starts. */
    public static Activity openMore(AppHost host) throws Exception {
        Intent intent = NavigationHandler.CreateHandler("list", host.server.url() + MORE_FEED)
                .getIntent(RuntimeEnvironment.getApplication());
        return host.start(intent);
    }

    /** The intent as another process receives it: written to a parcel and read back. */
    public static Intent delivered(Intent intent) {
        Parcel parcel = Parcel.obtain();
        try {
            intent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            Intent copy = Intent.CREATOR.createFromParcel(parcel);
            copy.setExtrasClassLoader(Rows.class.getClassLoader());
            return copy;
        } finally {
            parcel.recycle();
        }
    }

    /** Waits until a list of the activity shows a row with the title, then taps that row. */
    public static void tap(AppHost host, Activity activity, final String title) throws Exception {
        final View[] found = new View[2];
        host.waitFor(() -> find(activity.getWindow().getDecorView(), title, found));
        ListView list = (ListView) found[0];
        int position = list.getPositionForView(found[1]);
        list.performItemClick(found[1], position, list.getItemIdAtPosition(position));
        AppHost.idle();
    }

    /** found[0]: the list, found[1]: its row holding a text equal to title. */
    static boolean find(View view, String title, View[] found) {
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getChildCount(); i++) {
                if (hasText(list.getChildAt(i), title)) {
                    found[0] = list;
                    found[1] = list.getChildAt(i);
                    return true;
                }
            }
        }
        if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (find(group.getChildAt(i), title, found)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean hasText(View view, String title) {
        if (view instanceof TextView && title.equals(String.valueOf(((TextView) view).getText()).trim())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (hasText(group.getChildAt(i), title)) {
                    return true;
                }
            }
        }
        return false;
    }
}
