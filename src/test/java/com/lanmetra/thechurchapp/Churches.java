package com.lanmetra.thechurchapp;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

import org.robolectric.RuntimeEnvironment;

/**
 * The church directory of the sample app (feeds/churches.json) and taps on its rows; links as the
 * system hands them to DeepLinkActivity.
 */
public final class Churches {
    public static final String FEED = "apps/ECCLESIAHOLLYWOOD/feeds/churches.json";

    private Churches() {
    }

    /** A tapped link: the VIEW intent the system hands to DeepLinkActivity. */
    public static Intent link(String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setClass(RuntimeEnvironment.getApplication(), DeepLinkActivity.class);
        return intent;
    }

    /**
     * Starts the app, then the directory from the intent a link or row to it starts; returns the
     * directory's screen once it shows its rows.
     */
    public static Activity open(AppHost host) throws Exception {
        final MainActivity main = (MainActivity) host.follow(host.start(SplashActivity.class));
        host.waitFor(() -> main.contentLoaded);
        final Activity directory = host.start(NavigationHandler.CreateHandler("list", host.server.url() + FEED)
                .getIntent(RuntimeEnvironment.getApplication()));
        host.waitFor(() -> Rows.find(directory.getWindow().getDecorView(), "Grace Chapel", new View[2]));
        return directory;
    }

    /** Taps the row of a list of the activity that shows the title. */
    public static void tap(Activity activity, String title) {
        View[] found = new View[2];
        if (!Rows.find(activity.getWindow().getDecorView(), title, found)) {
            throw new AssertionError("No row " + title);
        }
        ListView list = (ListView) found[0];
        int position = list.getPositionForView(found[1]);
        list.performItemClick(found[1], position, list.getItemIdAtPosition(position));
        AppHost.idle();
    }
}
