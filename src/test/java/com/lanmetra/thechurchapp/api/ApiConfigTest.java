/*
 * Checks ApiConfig.loadApp against a MockWebServer whose dispatcher serves canned responses by
 * path from the responses map. AppHost is pointed at the server's root, so the app's setup and
 * structure requests under its app key land on that server. The load helper registers an
 * AppLoadListener that records each callback as a string and returns once two have arrived. Each
 * test therefore compares the exact pair and order of callbacks. A good load yields both ready
 * callbacks, and a failed setup or structure yields both failure callbacks tagged with the
 * AppLoadContext of the step that failed.
 */
package com.lanmetra.thechurchapp.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import com.lanmetra.thechurchapp.AppHost;
import com.lanmetra.thechurchapp.dataObjects.AppLoadContext;
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.util.ApplicationInstance;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class ApiConfigTest {
    /**
     * Path prefix for this build's app key; the setup and structure requests go beneath it.
     */
    private static final String APP = "/apps/ECCLESIAHOLLYWOOD/";

    /**
     * Each test fills this map before loading, and the dispatcher looks responses up here by exact
     * request path.
     */
    private final Map<String, MockResponse> responses = new HashMap<>();
    private MockWebServer server;
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                MockResponse response = responses.get(request.getPath());
                // Paths nobody registered, such as the structure before a test adds it, get a 404.
                return response != null ? response : new MockResponse().setResponseCode(404);
            }
        });
        server.start();
        // AppHost is given the server's root URL as the base for the app's API requests.
        host = new AppHost(server.url("/").toString());
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void aLoadedAppHasItsSetupAndStructureAndHearsBothReadyCallbacks() throws Exception {
        responses.put(APP + "setup", new MockResponse().setBody("{\"title\":\"Test Church\","
                + "\"constants\":{\"website_url\":\"http://example.invalid/about\"},"
                + "\"display_options\":{\"showBottomBar\":false,\"style\":\"grid\",\"colors\":{\"brand\":{\"primary\":\"#FF112233\"}}}}"));
        // The item's URL is relative; only its title is checked below.
        responses.put(APP + "structure", new MockResponse().setBody("{\"items\":[{\"title\":\"Sermons\",\"actions\":[{\"type\":\"list\",\"url\":\"feeds/s.json\"}]}]}"));

        List<String> events = load();
        ApplicationInstance loaded = ApplicationInstance.getCurrentInstance();
        // Order matters: the instance is reported ready before it is reported loaded.
        assertEquals(Arrays.asList("onAppInstanceReady ECCLESIAHOLLYWOOD", "onInstanceLoaded ECCLESIAHOLLYWOOD"), events);
        assertEquals("Test Church", loaded.getTitle());
        assertEquals("http://example.invalid/about", loaded.getConstant("website_url"));
        assertFalse(loaded.getDisplayOptions().showBottomBar);
        assertSame(DisplayOptions.Style.Grid, loaded.getDisplayOptions().style);
        // The brand primary colour string "#FF112233" becomes the int 0xFF112233 used for the top
        // bar.
        assertEquals(0xFF112233, loaded.getTopBarColor());
        assertEquals("Sermons", loaded.getStructure().navigationItems.get(0).title);
    }

    @Test
    public void aFailedSetupOrStructureHearsBothFailureCallbacksWithItsContext() throws Exception {
        // An error status of the setup: the structure is not asked for.
        responses.put(APP + "setup", new MockResponse().setResponseCode(500));
        assertEquals(failed(AppLoadContext.Setup), load());
        // Only one request was made in total, so once the setup failed the structure was never
        // requested.
        assertEquals(1, server.getRequestCount());

        // A setup that is not JSON.
        responses.put(APP + "setup", new MockResponse().setBody("<html>maintenance</html>"));
        // A 200 answer with an HTML body still fails under Setup, because the body cannot be
        // parsed as JSON.
        assertEquals(failed(AppLoadContext.Setup), load());

        // A good setup and an error status of the structure.
        responses.put(APP + "setup", new MockResponse().setBody("{\"title\":\"Test Church\"}"));
        responses.put(APP + "structure", new MockResponse().setResponseCode(503));
        assertEquals(failed(AppLoadContext.Structure), load());
        // Four requests across the three loads: one each for the first two, and setup plus
        // structure for the third.
        assertEquals(4, server.getRequestCount());
    }

    private static List<String> failed(AppLoadContext context) {
        // Both failure callbacks carry the same context, for example "onAppLoadFailed KEY Setup"
        // followed by "onInstanceLoadFailed KEY Setup".
        return Arrays.asList("onAppLoadFailed ECCLESIAHOLLYWOOD " + context, "onInstanceLoadFailed ECCLESIAHOLLYWOOD " + context);
    }

    /** Loads this build's app; returns the listener's callbacks once the last one has come. */
    private List<String> load() throws Exception {
        final List<String> events = new ArrayList<>();
        ApiConfig.getInstance().loadApp(null, new AppLoadListener() {
            @Override
            public void onAppInstanceReady(ApplicationInstance instance) {
                events.add("onAppInstanceReady " + instance.getAppKey());
            }

            @Override
            public void onInstanceLoaded(ApplicationInstance instance) {
                events.add("onInstanceLoaded " + instance.getAppKey());
            }

            @Override
            public void onAppLoadFailed(ApplicationInstance instance, AppLoadContext context, Exception error) {
                events.add("onAppLoadFailed " + instance.getAppKey() + " " + context);
            }

            @Override
            public void onInstanceLoadFailed(ApplicationInstance instance, AppLoadContext context, Exception error) {
                events.add("onInstanceLoadFailed " + instance.getAppKey() + " " + context);
            }
        });
        // Callbacks arrive asynchronously, and each case in these tests ends in two of them, so
        // waiting for two collects them all.
        host.waitFor(() -> events.size() >= 2);
        return events;
    }
}
