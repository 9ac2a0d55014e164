/*
 * Drives the app under Robolectric from the splash screen into MainActivity. It fakes time spent
 * in the background by moving the app's stored background timestamp back through reflection. A
 * short absence should post a device_status document to the metrics path on the stub server that
 * AppHost holds. A long absence should start a new session and relaunch the splash activity with a
 * cleared task. The analytics user properties and the stored launch count are checked along the
 * way, and away must run between stop and restart so that the resume sees the shifted time.
 */
package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.lanmetra.util.AppUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TheChurchAppTest {
    /**
     * The path under this build's app key where the device status document is expected to arrive.
     */
    private static final String METRICS = "/apps/ECCLESIAHOLLYWOOD/metrics";

    @Test
    public void aShortAbsenceReportsTheDeviceAndTwelveHoursStartTheAppAfresh() throws Exception {
        AppHost host = new AppHost();
        try {
            host.start(SplashActivity.class);
            // SplashActivity starts MainActivity itself, so the intent it started is taken from
            // the shadow application and used to build MainActivity.
            Intent launch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
            final MainActivity main = controller.get();
            // Content loads asynchronously, so the test waits until MainActivity sets its
            // contentLoaded flag.
            host.waitFor(() -> main.contentLoaded);

            // The first start counts a launch, and analytics learn who the user is.
            assertEquals(1, TheChurchApp.getPreferences().getInt("analytics_launch_count", 0));
            Map<String, String> properties = FirebaseAnalytics.getInstance(main).getUserProperties();
            assertEquals("ECCLESIAHOLLYWOOD", properties.get("root_appkey"));
            assertEquals("3.10.0", properties.get("app_version"));
            assertEquals("Android", properties.get("device_os"));
            assertEquals(Build.VERSION.RELEASE, properties.get("device_os_version"));
            assertEquals(AppUtil.getUserInstallId(), properties.get("user_install_id"));
            assertFalse(properties.containsKey("app_debug_apputility"));

            // Back after a few minutes: the device status goes to the metrics URL.
            controller.pause().stop();
            // 5 * 60 * 1000 ms is five minutes, well short of the twelve hours after which a
            // resume counts as a fresh start.
            away(5 * 60 * 1000L);
            // Read before the resume so the metrics body can be matched against it, and so the
            // later thirteen-hour resume can be shown to change it.
            String session = TheChurchApp.getSessionId();
            controller.restart().resume();
            // The upload runs off the main thread, so the test polls the stub server until a
            // document has reached the metrics path.
            host.waitFor(() -> host.server.document(METRICS) != null);
            JsonObject status = new JsonParser().parse(host.server.document(METRICS)).getAsJsonObject();
            assertEquals("device_status", status.get("type").getAsString());
            assertEquals("ECCLESIAHOLLYWOOD", status.get("appkey").getAsString());
            assertEquals(session, status.get("session_id").getAsString());
            // The launch count travels as a string in the JSON body, hence "1" rather than the
            // number 1.
            assertEquals("1", status.get("analytics_launch_count").getAsString());
            // A short absence must not start any activity, so no further started intent may be
            // waiting.
            assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

            // Back after 13 hours: a new session, and the app starts again from its launcher.
            controller.pause().stop();
            // 13 * 60 * 60 * 1000 ms is thirteen hours, past the twelve-hour limit, so this resume
            // should restart the app.
            away(13 * 60 * 60 * 1000L);
            controller.restart().resume();
            Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
            // FLAG_ACTIVITY_CLEAR_TASK means the relaunch drops the existing task, this
            // MainActivity included, instead of stacking the splash screen on top.
            assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
            assertNotEquals(session, TheChurchApp.getSessionId());
            // The count going from 1 to 2 shows that the restart was counted as a new launch.
            assertEquals(2, TheChurchApp.getPreferences().getInt("analytics_launch_count", 0));
        } finally {
            // Stopping the host in finally keeps its server and state out of later tests even when
            // an assertion fails.
            host.stop();
        }
    }

    /** Moves the moment the app went to the background back by the given time. */
    private static void away(long millis) throws Exception {
        // backgroundTime is a static field, so it is read and written with a null target;
        // subtracting millis turns a stamp T into T - 300000 for five minutes away.
        Field backgroundTime = TheChurchApp.class.getDeclaredField("backgroundTime");
        backgroundTime.setAccessible(true);
        backgroundTime.setLong(null, backgroundTime.getLong(null) - millis);
    }
}
