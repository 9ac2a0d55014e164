/*
 * Opens the Listen tab through MediaTestHost, starts playback, then pauses and resumes it with the
 * now-playing button. It then reads the JSON bodies POSTed to the app's plays path on AppHost's
 * stub server. Three reports are expected, in the order position, pause and play. All three share
 * one play_id and sapid, and pause and play both carry the position read right after pausing.
 */
package com.lanmetra.thechurchapp.api;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanmetra.stubserver.StubServer;
import com.lanmetra.thechurchapp.AppHost;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.ecclesiahollywood.R;
import com.lanmetra.thechurchapp.media.MediaPlaybackController;
import com.lanmetra.thechurchapp.media.MediaTestHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * Play tracking: what a play on the Listen tab reports to the app's play-tracking URL.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PlayTrackingDataTest {
    /**
     * Created before each test and stopped after it, so each test starts with a fresh app and stub
     * server.
     */
    private AppHost host;

    @Before
    public void start() throws Exception {
        host = new AppHost();
    }

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void aPlayReportsItsPositionAndItsPauseAndPlayEvents() throws Exception {
        MainActivity main = MediaTestHost.openListenTab(host);
        MediaTestHost.play(600);
        main.findViewById(R.id.nowplaying_play).performClick();
        // Read between the two clicks; both following reports must carry this position, so
        // playback must not move while it is paused.
        int pausedAt = MediaPlaybackController.getInstance().getPosition();
        main.findViewById(R.id.nowplaying_play).performClick();
        // Reports are sent asynchronously, so the test polls until exactly three have arrived.
        host.waitFor(() -> reports().size() == 3);

        List<JsonObject> reports = reports();
        assertEquals("position", reports.get(0).get("event").getAsString());
        assertEquals("pause", reports.get(1).get("event").getAsString());
        assertEquals("play", reports.get(2).get("event").getAsString());
        assertEquals(pausedAt, reports.get(1).get("position").getAsLong());
        assertEquals(pausedAt, reports.get(2).get("position").getAsLong());
        for (JsonObject report : reports) {
            assertEquals("worship-1", report.get("sapid").getAsString());
            // The first report's play_id is the reference for every report, which ties all three
            // to one play.
            assertEquals(reports.get(0).get("play_id"), report.get("play_id"));
        }
    }

    /** The bodies posted to the sample app's play-tracking URL, in order. */
    private List<JsonObject> reports() {
        List<JsonObject> reports = new ArrayList<>();
        for (StubServer.Request request : host.server.requests()) {
            // All other requests are skipped by matching both the method and the exact path.
            if (request.method.equals("POST") && request.path.equals("/apps/ECCLESIAHOLLYWOOD/plays")) {
                reports.add(new JsonParser().parse(request.body).getAsJsonObject());
            }
        }
        return reports;
    }
}
