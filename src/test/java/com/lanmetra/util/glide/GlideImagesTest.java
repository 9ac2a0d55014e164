/*
 * Checks how the Explore list's banner image is loaded across two sessions. The first session
 * fetches the image from the app's stub server; after TheChurchApp.refreshSessionId() the banner
 * is shown again, and every request for the image made since a recorded mark must be a forced
 * revalidation with Cache-Control max-age=0, If-None-Match and Authorization. The last
 * downloader_downloadurl analytics event must report a cache hit for the image's full URL.
 */
package com.lanmetra.util.glide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.util.Pair;
import android.widget.ImageView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.lanmetra.stubserver.StubServer;
import com.lanmetra.thechurchapp.AppHost;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.Rows;
import com.lanmetra.thechurchapp.ShadowHttpResponseCache;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.ecclesiahollywood.R;
import com.lanmetra.thechurchapp.handlers.table.PlainTableViewTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowHttpResponseCache.class)
public class GlideImagesTest {
    /**
     * The path as the stub server records it, with its leading slash.
     */
    private static final String IMAGE = "/apps/ECCLESIAHOLLYWOOD/images/sermon.png";

    @Test
    public void aBannerShowsTheCachedCopyAndRevalidatesItInTheNextSession() throws Exception {
        AppHost host = new AppHost();
        try {
            // First session: the banner of the "Explore" list comes from the server.
            MainActivity main = PlainTableViewTest.openSermons(host);
            PlainTableViewTest.tapRow(host, main, "Explore");
            Activity explore = host.follow(main);
            showBanner(host, explore);
            // At least one request, since the image may be fetched more than once.
            assertTrue(imageRequests(host, 0).size() >= 1);

            // The next session keys its images anew: the cacheable copy comes from the HTTP cache
            // (counted as a cache hit) while the forced request revalidates it by its ETag.
            int mark = host.server.requests().size();
            TheChurchApp.refreshSessionId();
            PlainTableViewTest.tapRow(host, main, "Explore");
            // The intent the row tap started is passed through Rows.delivered and started in the
            // host.
            showBanner(host, host.start(Rows.delivered(PlainTableViewTest.nextStarted())));
            List<StubServer.Request> revalidations = imageRequests(host, mark);
            assertTrue(revalidations.size() >= 1);
            for (StubServer.Request request : revalidations) {
                assertEquals("max-age=0", header(request, "Cache-Control"));
                // Each revalidation must send the ETag-based If-None-Match and the Authorization
                // header.
                assertTrue(header(request, "If-None-Match") != null && header(request, "Authorization") != null);
            }

            Bundle hit = null;
            // The loop keeps the last matching event, so hit is the most recent download report.
            for (Pair<String, Bundle> event : FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication()).getLoggedEvents()) {
                if ("downloader_downloadurl".equals(event.first)) {
                    hit = event.second;
                }
            }
            assertEquals("cache_hit", hit.getString("event_type"));
            // substring(1) drops the leading slash because the server URL already ends in one.
            assertEquals(host.server.url() + IMAGE.substring(1), hit.getString("url"));
        } finally {
            host.stop();
        }
    }

    /** Waits for the banner image of the "Explore" list. */
    private static void showBanner(AppHost host, final Activity explore) throws Exception {
        // The banner view exists only after the list loads, so its presence is awaited before its
        // drawable.
        host.waitFor(() -> explore.findViewById(R.id.table_banner) != null);
        final ImageView banner = (ImageView) explore.findViewById(R.id.table_banner);
        host.waitFor(() -> isImage(banner.getDrawable()));
    }

    private static boolean isImage(Drawable drawable) {
        // For a TransitionDrawable only its last layer, the one faded in, is tested.
        if (drawable instanceof TransitionDrawable) {
            TransitionDrawable transition = (TransitionDrawable) drawable;
            drawable = transition.getDrawable(transition.getNumberOfLayers() - 1);
        }
        return drawable instanceof BitmapDrawable;
    }

    private static List<StubServer.Request> imageRequests(AppHost host, int from) {
        List<StubServer.Request> found = new ArrayList<>();
        List<StubServer.Request> requests = host.server.requests();
        // Scanning starts at from, so only requests made after the mark are returned.
        for (int i = from; i < requests.size(); i++) {
            if (requests.get(i).path.equals(IMAGE)) {
                found.add(requests.get(i));
            }
        }
        return found;
    }

    private static String header(StubServer.Request request, String name) {
        // Header names are compared ignoring case, as HTTP header names are case-insensitive; a
        // missing header gives null.
        for (Map.Entry<String, String> header : request.headers.entrySet()) {
            if (header.getKey().equalsIgnoreCase(name)) {
                return header.getValue();
            }
        }
        return null;
    }
}
