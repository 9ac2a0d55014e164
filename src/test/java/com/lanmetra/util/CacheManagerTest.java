/*
 * Checks that a JSON feed reached through a 302 redirect is kept in the HTTP response cache and in
 * the app's redirect map, and is shown from that cache once the server is gone. A MockWebServer
 * redirects the old path and answers every other path with a two-item feed carrying an ETag. The
 * first activity loads the feed online and its pause writes the cache out; a second activity
 * started after shutdown must still find the same row.
 */
package com.lanmetra.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.lanmetra.thechurchapp.AppHost;
import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.ShadowHttpResponseCache;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.table.PlainTableViewTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * ShadowHttpResponseCache takes the place of the platform response cache, which lets the test
 * count flushes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowHttpResponseCache.class)
public class CacheManagerTest {

    @Test
    public void aRedirectedFeedIsCachedAndShownOfflineThroughItsRedirect() throws Exception {
        final MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getPath().equals("/old/news.json")) {
                    // The relative Location resolves against the server, so the client follows to
                    // /new/news.json on the same host and port.
                    return new MockResponse().setResponseCode(302).setHeader("Location", "/new/news.json");
                }
                // The redirect target, and any other path, gets the same body with ETag "n1".
                return new MockResponse().setHeader("ETag", "\"n1\"").setHeader("Content-Type", "application/json")
                        .setBody("{\"items\":[{\"title\":\"Choir practice\"},{\"title\":\"Harvest supper\"}]}");
            }
        });
        server.start();
        AppHost host = new AppHost();
        try {
            // Both starts use the old, redirecting URL, so the offline start only finds the feed
            // if the cache is looked up through the learned redirect.
            String feed = server.url("/old/news.json").toString();
            ActivityController<FragmentHostActivity> online = Robolectric.buildActivity(FragmentHostActivity.class, list(feed)).setup();
            // "Harvest supper" is the feed's second item, so its row shows that the whole list was
            // parsed.
            host.waitFor(() -> PlainTableViewTest.findRowList(online.get(), "Harvest supper") != null);

            // Going to the background writes the cache out, with the redirect it learned.
            online.pause();
            assertTrue(ShadowHttpResponseCache.flushCount() > 0);
            // With no map stored the default "" makes the next assertion fail, and the map itself
            // is printed as the message.
            String redirects = TheChurchApp.getPreferences().getString("HTTP_REDIRECT_KEY_MAP", "");
            assertTrue(redirects, redirects.contains(feed) && redirects.contains(server.url("/new/news.json").toString()));
            // The ETag is kept under the original URL and method, not under the redirect target.
            assertEquals("\"n1\"", CacheManager.INSTANCE.getEtag(feed, "GET"));

            // Without the server, the list comes from the cache under the redirected address.
            server.shutdown();
            final Activity offline = host.start(list(feed));
            host.waitFor(() -> PlainTableViewTest.findRowList(offline, "Harvest supper") != null);
            // Exactly two requests, the redirect and its target, so the offline start made none.
            assertEquals(2, server.getRequestCount());
        } finally {
            host.stop();
        }
    }

    /**
     * Builds the intent that the "list" navigation handler makes for the URL.
     */
    private static Intent list(String url) {
        return NavigationHandler.CreateHandler("list", url).getIntent(RuntimeEnvironment.getApplication());
    }
}
