/*
 * Robolectric tests that drive the church directory through AppHost and check how the
 * app-switching and app-command entries behave. Each test opens the directory with Churches.open,
 * taps an entry and reads the intent the shadow application recorded. It then starts or follows
 * that intent and checks ApplicationInstance's instance count and current key. The first test
 * points ApiConfig at a MockWebServer that holds its answer, which keeps the sub-app on its
 * loading view while cancel runs, and then points ApiConfig back at host.server. The second test
 * clears the push and home-app preferences written at start, then checks the location permission
 * request, the push registration request and the home-app setting.
 */
package com.lanmetra.thechurchapp.handlers.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.lanmetra.thechurchapp.AppHost;
import com.lanmetra.thechurchapp.Churches;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.ShadowGoogleApiAvailability;
import com.lanmetra.thechurchapp.SubAppMainActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.ApiConfig;
import com.lanmetra.thechurchapp.ecclesiahollywood.R;
import com.lanmetra.util.AppHandlerUtils;
import com.lanmetra.util.ApplicationInstance;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppHandlerTest {
    /**
     * A new host for each test, stopped in tearDown; the tests use its stub server, activity
     * starting and following, and waiting.
     */
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void switchingAppsLoadsTheOtherAppAndCancelGoesBackToTheSavedStack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity directory = Churches.open(host);

        // The app already running (its key in another case) goes to its home screen.
        Churches.tap(directory, "Ecclesia Hollywood");
        // getNextStartedActivity takes the oldest unread started intent off Robolectric's queue,
        // so each read here pairs with the tap just before it.
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // Still one instance: tapping the app that is already running reuses it instead of
        // creating another.
        assertEquals(1, ApplicationInstance.getInstanceCount());

        // Another key: the app stack is saved and the other app starts in a new task, as a sub-app
        // that shows its loading view until it has loaded (here the server holds its answer).
        final CountDownLatch answer = new CountDownLatch(1);
        MockWebServer slow = new MockWebServer();
        slow.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                // The dispatcher thread blocks until the latch is released, so the sub-app's load
                // cannot finish while its loading view and cancel button are checked.
                answer.await();
                return new MockResponse().setResponseCode(503);
            }
        });
        slow.start();
        // Set before the tap so the launched sub-app sends its requests to the slow server.
        ApiConfig.setServerUrl(slow.url("/").toString());
        Churches.tap(directory, "Grace Chapel");
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(SubAppMainActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals("GRACECHAPEL", launch.getStringExtra("appKey"));
        // Only these two flags are masked out and compared, so any other flags on the intent do
        // not affect the check.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                launch.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        MainActivity grace = host.start(launch);
        // Switched back right after the start, so later requests, such as the second Grace Chapel
        // launch, reach the stub server rather than the blocked one.
        ApiConfig.setServerUrl(host.server.url());
        assertEquals("GRACECHAPEL", ApplicationInstance.getCurrentInstance().getAppKey());
        // Two instances: the saved Ecclesia Hollywood one plus the Grace Chapel sub-app.
        assertEquals(2, ApplicationInstance.getInstanceCount());

        // Cancel on the loading view goes back to the saved stack and shows its app again.
        grace.findViewById(R.id.loading_cancel_button).performClick();
        // Runs the work the click posted before the instance count and current key are read.
        AppHost.idle();
        assertEquals(1, ApplicationInstance.getInstanceCount());
        assertEquals("ECCLESIAHOLLYWOOD", ApplicationInstance.getCurrentInstance().getAppKey());
        List<String> screen = AppHost.screen(grace);
        assertTrue(screen.toString(), screen.contains("tab: News (selected)"));
        // Released before shutdown so the blocked dispatcher thread can return its 503 and end.
        answer.countDown();
        slow.shutdown();

        // Tapped again, the other app loads its structure from the server and shows it.
        Churches.tap(directory, "Grace Chapel");
        // The second tap starts a new activity from the directory; follow returns it as a
        // MainActivity.
        final MainActivity loaded = (MainActivity) host.follow(directory);
        host.waitFor(() -> loaded.contentLoaded);
        screen = AppHost.screen(loaded);
        assertTrue(screen.toString(), screen.contains("tab: Welcome (selected)"));
        assertTrue(screen.toString(), screen.contains("tab: Churches"));
        // Back to two instances, since the cancel at 92 dropped the earlier sub-app instance.
        assertEquals(2, ApplicationInstance.getInstanceCount());
        assertEquals("Grace Chapel", ApplicationInstance.getCurrentInstance().getTitle());
    }

    @Test
    @Config(shadows = ShadowGoogleApiAvailability.class, instrumentedPackages = "com.google.android.gms.common")
    public void commandsAskForLocationAndActOnTheAppInstance() throws Exception {
        Activity directory = Churches.open(host);
        // The start's favorites registered the app for push and made it home; both are forgotten here.
        host.waitFor(() -> AppHandlerUtils.isPushRegistered(new AppHandler("ECCLESIAHOLLYWOOD")) && ApiConfig.isHomeAppSet());
        TheChurchApp.getPreferences().edit().remove("push_registered_ECCLESIAHOLLYWOOD").remove("home_app_key").apply();
        // Marks where this test's requests begin, so the wait at 125 ignores the push request sent
        // during start.
        int registrations = host.server.requests().size();

        Churches.tap(directory, "Use my location");
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(directory).getLastRequestedPermission().requestedPermissions[0]);

        Churches.tap(directory, "Get notifications");
        host.waitFor(() -> host.server.requests().subList(registrations, host.server.requests().size()).stream().anyMatch(r -> r.path.equals("/apps/ECCLESIAHOLLYWOOD/push")));
        assertTrue(host.server.document("/apps/ECCLESIAHOLLYWOOD/push").contains("\"appkey\":\"ECCLESIAHOLLYWOOD\""));

        // False because the home_app_key preference was removed at 118.
        assertFalse(ApiConfig.isHomeAppSet());
        Churches.tap(directory, "Make this my home");
        assertTrue(ApiConfig.isHomeApp(ApplicationInstance.getCurrentInstance()));
    }
}
