/*
 * Tests how MediaDetailHandler loads detail XML, including the step that checks a video URL on the
 * network. That step either replaces the URL with where it ends after redirects or drops it. A
 * MockWebServer dispatcher serves a redirect, a video and 404 for everything else, while AppHost's
 * server provides the sample feed. loadXml passes XML straight to FeedLoaded and waits for
 * unresolvedVideoUrl to clear, which marks the check as done.
 */
package com.lanmetra.thechurchapp.handlers.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanmetra.thechurchapp.AppHost;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class MediaDetailHandlerTest {
    private AppHost host;
    private MockWebServer web;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        web = new MockWebServer();
        // The dispatcher answers by path: /watch redirects with 302 to /v/sermon.mp4, which
        // answers with a video/mp4 type. Any other path, such as /gone.mp4, gets 404.
        web.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                switch (request.getPath()) {
                    case "/watch":
                        return new MockResponse().setResponseCode(302).setHeader("Location", "/v/sermon.mp4");
                    case "/v/sermon.mp4":
                        return new MockResponse().setHeader("Content-Type", "video/mp4");
                    default:
                        return new MockResponse().setResponseCode(404);
                }
            }
        });
        web.start();
    }

    @After
    public void tearDown() throws Exception {
        // The mock server shuts down first, then the host stops.
        web.shutdown();
        host.stop();
    }

    private static String detailXml(String video) {
        // A minimal detail: one content element holding only a title and the video URL.
        return "<?xml version=\"1.0\"?><data><content><title>Light</title><video>" + video + "</video></content></data>";
    }

    private MediaDetailHandler loadXml(String xml) throws Exception {
        // The feed URL is null because the XML is handed over directly.
        final MediaDetailHandler handler = (MediaDetailHandler) NavigationHandler.CreateHandler("MediaDetail", (String) null);
        // FeedLoaded takes the body, status 200, an empty header map and a false flag.
        handler.FeedLoaded(xml, 200, Collections.<String, String>emptyMap(), false);
        // The video check finishes later, so the test polls until the unresolved URL is cleared.
        host.waitFor(() -> handler.unresolvedVideoUrl == null);
        return handler;
    }

    @Test
    public void xmlDetailIsReadAndItsVideoPageResolvedToAPlayableUrlOrDropped() throws Exception {
        // The sample detail: audio as given, the video checked on the server, an image set, dated
        // extra subtitles and a button.
        final MediaDetailHandler sample = (MediaDetailHandler) NavigationHandler.CreateHandler("MediaDetail", host.server.url() + "apps/ECCLESIAHOLLYWOOD/feeds/sermon-detail.xml");
        sample.loadData();
        // Both conditions are needed: data present and the video check finished.
        host.waitFor(() -> sample.hasData() && sample.unresolvedVideoUrl == null);
        assertEquals("Light in the Darkness", sample.getTitle());
        assertEquals("Pastor Ana Ruiz", sample.subtitle);
        // The extra subtitle at index 1 holds the scripture reference.
        assertEquals("Luke 1:78-79", sample.getExtraSubtitle(1));
        // The image URL ends with the feed's image path.
        assertTrue(sample.getImageUrl(false, 100).toString().endsWith("images/sermon.png"));
        // The audio URL is kept as given and not checked on the server.
        assertTrue(sample.getAudioUrl().toString().endsWith("media/silence.wav"));
        assertTrue(sample.hasVideo());
        assertTrue(sample.getVideoUrl().toString().endsWith("media/sermon.mp4"));
        assertEquals("Sermon notes", sample.getButtons(0).get(0).getName());

        // A page that redirects resolves to where it ends.
        MediaDetailHandler redirected = loadXml(detailXml(web.url("/watch").toString()));
        assertTrue(redirected.hasVideo());
        // The final URL after the 302 replaces the page URL.
        assertEquals(web.url("/v/sermon.mp4").toString(), redirected.getVideoUrl().toString());

        // A page that is gone gives no video.
        MediaDetailHandler gone = loadXml(detailXml(web.url("/gone.mp4").toString()));
        assertFalse(gone.hasVideo());
        // A 404 drops the video: hasVideo is false and getVideoUrl is null.
        assertNull(gone.getVideoUrl());

        // XML without its <content> fails the load.
        MediaDetailHandler broken = (MediaDetailHandler) NavigationHandler.CreateHandler("MediaDetail", (String) null);
        // Without a content element the load fails and hasData stays false; the test checks it at
        // once without waiting.
        broken.FeedLoaded("<data><title>Light</title></data>", 200, Collections.<String, String>emptyMap(), false);
        assertFalse(broken.hasData());
    }
}
