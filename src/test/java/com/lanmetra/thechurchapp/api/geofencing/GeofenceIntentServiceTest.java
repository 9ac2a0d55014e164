/*
 * Follows a geofence-triggered push end to end under Robolectric. A Notification payload with a
 * geofence trigger is parsed with BaseHandler's Gson builder and navigated, which registers the
 * geofence with TriggerActionManager instead of showing the push. A simulated location inside the
 * radius should produce the geofence broadcast and a pending job for GeofenceIntentService. The
 * test then runs that service's work by hand with the broadcast and expects the notification to
 * appear. A second payload with the remove command clears the geofence, and fine location
 * permission is granted before the app starts.
 */
package com.lanmetra.thechurchapp.api.geofencing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.lanmetra.thechurchapp.AppHost;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.SplashActivity;
import com.lanmetra.thechurchapp.handlers.common.BaseHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.TriggerActionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GeofenceIntentServiceTest {
    /**
     * %s takes an optional extra field, such as the remove command, which must carry its own
     * trailing comma to keep the JSON valid.
     */
    private static final String WELCOME = "{\"type\":\"Notification\",\"id\":\"geo-1\",\"title\":\"Welcome\","
            + "\"body\":\"Welcome to Ecclesia Hollywood! Coffee is in the front hall.\",%s"
            + "\"triggers\":[{\"type\":\"geofence\",\"id\":\"church\",\"latitude\":34.0983,\"longitude\":-118.3267,\"radius\":150}]}";

    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private static void receive(String payload) {
        // The payload is read as a BaseHandler and the result is cast to NavigationHandler, so its
        // type must map to a navigable handler.
        BaseHandler handler = new BaseHandler().createBaseGsonBuilder().create().fromJson(payload, BaseHandler.class);
        ((NavigationHandler) handler).navigate(RuntimeEnvironment.getApplication());
    }

    private static List<String> geofences() {
        List<String> ids = new ArrayList<>();
        // requestId combines the push id and the trigger id, as "geo-1#church" in the assertion
        // below shows.
        for (TriggerActionManager.Geofence geofence : TriggerActionManager.getInstance().getGeofences()) {
            ids.add(geofence.requestId);
        }
        return ids;
    }

    private static Location at(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void triggeredPushWaitsForItsGeofenceAndShowsOnEntering() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the app starts, so the app can register for location updates.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        final MainActivity main = (MainActivity) host.follow(host.start(SplashActivity.class));
        host.waitFor(() -> main.contentLoaded);

        // A push with a trigger is kept, not shown.
        receive(String.format(WELCOME, ""));
        AppHost.idle();
        // The trigger is stored under the combined id.
        assertEquals("[geo-1#church]", geofences().toString());
        final ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // No notification yet: a triggered push is held until its geofence is entered.
        assertEquals(0, notifications.size());

        // The device arrives: the location broadcast reaches the receiver, which queues the service.
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // 34.0990, -118.3270 lies about 83 m from the trigger's centre at 34.0983, -118.3267:
        // 0.0007 degrees of latitude is about 78 m and 0.0003 degrees of longitude about 28 m.
        // That puts the point inside the 150 m radius.
        shadowOf(locationManager).simulateLocation(at(34.0990, -118.3270));
        AppHost.idle();
        Intent broadcast = null;
        // The last broadcast with the geofence action wins; it is handed to the service below.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (TriggerActionManager.ACTION_RECEIVE_GEOFENCE.equals(intent.getAction())) {
                broadcast = intent;
            }
        }
        // The job is only inspected here; its work is run by hand below.
        JobInfo job = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(1);
        assertEquals(GeofenceIntentService.class.getName(), job.getService().getClassName());

        // The system runs the queued work: the entered geofence's push is shown.
        Robolectric.buildService(GeofenceIntentService.class).create().get().onHandleWork(broadcast);
        // The notification is posted asynchronously, hence the wait.
        host.waitFor(() -> notifications.size() == 1);
        Notification notification = notifications.getAllNotifications().get(0);
        assertEquals("Welcome", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // A later push removes the trigger.
        receive(String.format(WELCOME, "\"command\":\"remove\","));
        assertTrue(geofences().isEmpty());
    }
}
