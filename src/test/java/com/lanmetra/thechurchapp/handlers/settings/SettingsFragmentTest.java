/*
 * Robolectric tests for the settings screen of the sample app, run against the host's stub server.
 * setUp starts the splash screen, follows it to the main activity and waits for its content; each
 * test then opens a settings feed through a "settings" navigation handler and reads or taps the
 * list rows. The helpers list, tap and name bind rows straight from the adapter. pushRegistrations
 * and settingsUploads filter the stub server's recorded requests so tests can count push
 * registrations and settings uploads. Tests that pause, resume or recreate the screen build it
 * through an ActivityController; tearDown stops the host after every test.
 */
package com.lanmetra.thechurchapp.handlers.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.SwitchCompat;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.lanmetra.stubserver.StubServer;
import com.lanmetra.thechurchapp.AppHost;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.ShadowGoogleApiAvailability;
import com.lanmetra.thechurchapp.SplashActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.ecclesiahollywood.R;
import com.lanmetra.thechurchapp.handlers.app.AppHandler;
import com.lanmetra.thechurchapp.handlers.browser.BrowserActivity;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.AppHandlerUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = ShadowGoogleApiAvailability.class, instrumentedPackages = "com.google.android.gms.common")
public class SettingsFragmentTest {
    /**
     * Created fresh for each test in setUp and stopped in tearDown; it owns the stub server whose
     * recorded requests the helpers below read.
     */
    private AppHost host;
    /**
     * The main screen that openSettings navigates from; it is only valid after setUp has waited
     * for contentLoaded.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        // start returns the splash activity and follow gives the activity it went on to, which
        // must be the MainActivity for this cast to hold.
        main = (MainActivity) host.follow(host.start(SplashActivity.class));
        // Waiting here means the app's own start-up loading is done before a test opens settings.
        host.waitFor(() -> main.contentLoaded);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Opens the settings feed as a row or link would, and waits for its rows. */
    private SettingsActivity openSettings(String feed) throws Exception {
        // The feed URL is the stub server's base plus a path, e.g. url() +
        // "apps/ECCLESIAHOLLYWOOD/feeds/settings.json", so the recorded request paths start with
        // "/apps/ECCLESIAHOLLYWOOD/".
        NavigationHandler.CreateHandler("settings", host.server.url() + "apps/ECCLESIAHOLLYWOOD/feeds/" + feed).navigate(main);
        final SettingsActivity activity = (SettingsActivity) host.follow(main);
        // The adapter stays null until the feed is parsed, so row indexes used by the tests are
        // only valid after this wait.
        host.waitFor(() -> list(activity).getAdapter() != null);
        return activity;
    }

    private static ListView list(SettingsActivity activity) {
        // The settings fragment is looked up by the tag "FragmentContent"; the cast fails if
        // another fragment holds that tag.
        return ((SettingsFragment) activity.getSupportFragmentManager().findFragmentByTag("FragmentContent")).getListView();
    }

    /** The row as the list binds it, tapped as the user taps it. */
    private static View tap(SettingsActivity activity, int row) {
        ListView list = list(activity);
        // Passing a null convertView binds a fresh view from the adapter's current state, which is
        // why tests call getView again after a tap to see the new state rather than reusing an old
        // view.
        View view = list.getAdapter().getView(row, null, list);
        // The click goes through the list's item click listener, as a user tap would, with row as
        // position and 0 as id.
        list.performItemClick(view, row, 0);
        return view;
    }

    @Test
    public void settingsShowHeaderSectionsSwitchesInputsInfoAndLinks() throws Exception {
        SettingsActivity activity = openSettings("settings.json");
        // subList(1, 13) skips the first screen text and compares the next twelve.
        List<String> screen = AppHost.screen(activity);
        // The rows, then the icon header in the collapsing app bar.
        assertEquals(Arrays.asList("On", "Notifications", "Announcements", "Events", "Your details", "Ana Ruiz",
                "About", "Church office", "(323) 555-0147", "Our story", "Settings", "Ecclesia Hollywood"), screen.subList(1, 13));

        ListView list = list(activity);
        // Row 2 is bound checked and row 3 unchecked, so the tap below can show a switch going
        // from off to on.
        assertTrue(((SwitchCompat) list.getAdapter().getView(2, null, list).findViewById(R.id.toggle_switch)).isChecked());
        assertFalse(((SwitchCompat) list.getAdapter().getView(3, null, list).findViewById(R.id.toggle_switch)).isChecked());

        // A tap on a switch row flips it; a navigation row opens its page.
        tap(activity, 3);
        // Re-binding row 3 shows it checked, so the tap changed the adapter's data and not only
        // the tapped view.
        assertTrue(((SwitchCompat) list.getAdapter().getView(3, null, list).findViewById(R.id.toggle_switch)).isChecked());
        // Row 8 is a navigation row; its tap must start BrowserActivity.
        tap(activity, 8);
        // getNextStartedActivity removes the intent from the shadow's queue, so each started
        // activity is checked once.
        Intent next = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), next.getComponent().getClassName());
    }

    /**
     * Reads the row_name text of a freshly bound row, so it reflects the adapter's data at the
     * time of the call.
     */
    private static String name(ListView list, int row) {
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.row_name)).getText().toString();
    }

    /**
     * Counts every POST to the push path whose body names the app key, since the stub server
     * started; callers compare it against a baseline taken earlier.
     */
    private int pushRegistrations() {
        int count = 0;
        for (StubServer.Request request : host.server.requests()) {
            if (request.path.equals("/apps/ECCLESIAHOLLYWOOD/push") && request.method.equals("POST")
                    && request.body.contains("\"appkey\":\"ECCLESIAHOLLYWOOD\"")) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void masterSwitchComesFirstLocksTheOthersWhileOffAndRegistersForPushWhenOn() throws Exception {
        SettingsActivity activity = openSettings("settings.json");
        final ListView list = list(activity);
        // Row 0 is the master switch, labelled "On" while notifications are enabled.
        assertEquals("On", name(list, 0));

        // Off: saved at once; the other rows are dimmed and their switches locked.
        tap(activity, 0);
        assertEquals("Off", name(list, 0));
        // notificationsEnabled already reads false right after the tap, so the master switch is
        // saved at once and not on pause.
        assertFalse(SettingsHandler.notificationsEnabled("ECCLESIAHOLLYWOOD"));
        View events = list.getAdapter().getView(3, null, list);
        // A delta of 0 asks for an alpha of exactly 0.25 on the dimmed rows.
        assertEquals(0.25f, events.getAlpha(), 0);
        assertFalse(events.findViewById(R.id.toggle_switch).isClickable());

        // On again: the rows come back and the app registers for push, when it is not registered
        // yet (the start registered it; here that registration was lost).
        final AppHandler app = new AppHandler("ECCLESIAHOLLYWOOD");
        // The start-up registration must finish first, or it could set the flag again after the
        // removal below.
        host.waitFor(() -> AppHandlerUtils.isPushRegistered(app));
        // Removing this preference makes the app count as not yet registered, so turning
        // notifications on has to register again.
        TheChurchApp.getPreferences().edit().remove("push_registered_ECCLESIAHOLLYWOOD").apply();
        // The baseline includes the start-up registration, so the wait below looks for exactly one
        // new POST.
        final int before = pushRegistrations();
        tap(activity, 0);
        assertEquals("On", name(list, 0));
        assertTrue(SettingsHandler.notificationsEnabled("ECCLESIAHOLLYWOOD"));
        // Back at alpha 1, the other rows are no longer dimmed once the master switch is on.
        assertEquals(1f, list.getAdapter().getView(3, null, list).getAlpha(), 0);
        host.waitFor(() -> pushRegistrations() == before + 1);
    }

    @Test
    public void locationRowShowsThePermissionAndAsksForIt() throws Exception {
        // The device feed has four rows, and row 3 is the location row the app adds.
        SettingsActivity activity = openSettings("device.json");
        ListView list = list(activity);
        assertEquals(4, list.getAdapter().getCount());
        assertEquals(activity.getString(R.string.location), name(list, 3));
        // Robolectric grants no permission by default, so the location switch is bound unchecked.
        assertFalse(((SwitchCompat) list.getAdapter().getView(3, null, list).findViewById(R.id.toggle_switch)).isChecked());

        // Without the permission a tap asks for it.
        tap(activity, 3);
        // The tap requests only ACCESS_FINE_LOCATION.
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));

        // Granted, the switch shows it, and a tap opens the system settings where it can be taken back.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertTrue(((SwitchCompat) list.getAdapter().getView(3, null, list).findViewById(R.id.toggle_switch)).isChecked());
        tap(activity, 3);
        // With the permission held, the same tap opens the app's system details settings instead
        // of asking again.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    /**
     * Collects every request to the settings path, whatever its method, so the tests can check
     * both POST and PUT uploads.
     */
    private List<StubServer.Request> settingsUploads() {
        List<StubServer.Request> uploads = new ArrayList<>();
        for (StubServer.Request request : host.server.requests()) {
            if (request.path.equals("/apps/ECCLESIAHOLLYWOOD/settings")) {
                uploads.add(request);
            }
        }
        return uploads;
    }

    /**
     * Unlike openSettings, the activity is built from the queued intent by Robolectric, so the
     * test holds a controller that can pause, resume and recreate it; navigate only queues the
     * intent, and setup takes it through create, start and resume.
     */
    private ActivityController<SettingsActivity> openSettingsController(String feed) throws Exception {
        NavigationHandler.CreateHandler("settings", host.server.url() + "apps/ECCLESIAHOLLYWOOD/feeds/" + feed).navigate(main);
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        host.waitFor(() -> list(controller.get()).getAdapter() != null);
        return controller;
    }

    @Test
    public void changedSettingsAreUploadedOnPauseAndTheAnswerIsRun() throws Exception {
        ActivityController<SettingsActivity> controller = openSettingsController("settings.json");
        ListView list = list(controller.get());

        // Nothing changed: nothing is sent.
        controller.pause().resume();
        // Runs pending main-thread work so that any upload from this pause would already be
        // recorded.
        AppHost.idle();

        // Row 3 (Events) goes from off to on, and row 5's row_alt field gets the email, giving two
        // changes to upload.
        tap(controller.get(), 3);
        ((EditText) list.getAdapter().getView(5, null, list).findViewById(R.id.row_alt)).setText("ana@example.org");
        // The pause is what sends the changed settings.
        controller.pause();
        host.waitFor(() -> settingsUploads().size() == 1);
        StubServer.Request upload = settingsUploads().get(0);
        assertEquals("POST", upload.method);
        assertEquals("application/json", upload.headers.get("Content-type"));
        // The body is a JSON object whose "settings" array holds objects with "sapid" and "value".
        JsonArray settings = new JsonParser().parse(upload.body).getAsJsonObject().getAsJsonArray("settings");
        List<String> sent = new ArrayList<>();
        for (JsonElement setting : settings) {
            sent.add(setting.getAsJsonObject().get("sapid").getAsString() + "=" + setting.getAsJsonObject().get("value").getAsString());
        }
        // Entries are compared in order, as "sapid=value" strings.
        assertEquals(Arrays.asList("events=true", "name=Ana Ruiz", "email=ana@example.org"), sent);

        // The answer is a table feed whose rows are run: here, a page.
        final ShadowApplication app = shadowOf((Application) RuntimeEnvironment.getApplication());
        // The answer to the upload is a table feed whose rows are run, so a started activity is
        // expected; peek leaves the intent in the queue for the get below.
        host.waitFor(() -> app.peekNextStartedActivity() != null);
        Intent next = app.getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), next.getComponent().getClassName());

        // Sent once: a later pause without changes sends nothing.
        controller.resume().pause();
        AppHost.idle();
        assertEquals(1, settingsUploads().size());
    }

    @Test
    public void otherSettingsArePut() throws Exception {
        ActivityController<SettingsActivity> controller = openSettingsController("device.json");
        ListView list = list(controller.get());
        ((EditText) list.getAdapter().getView(1, null, list).findViewById(R.id.row_name)).setText("Kitchen tablet");
        controller.pause();
        host.waitFor(() -> settingsUploads().size() == 1);
        // Settings from this feed are sent with PUT, where settings.json changes are sent with
        // POST.
        assertEquals("PUT", settingsUploads().get(0).method);
        assertTrue(settingsUploads().get(0).body.contains("\"value\":\"Kitchen tablet\""));
    }

    @Test
    public void aSettingsTabTheSystemBuiltAgainPauses() throws Exception {
        // An app whose one tab is a settings feed.
        final String structure = "<structure><tabs><tab><name>Device</name><handlerandroid>settings</handlerandroid><linkandroid>"
                + host.server.url() + "apps/ECCLESIAHOLLYWOOD/feeds/device.json</linkandroid></tab></tabs></structure>";
        // A separate MockWebServer serves the structure: a path ending in "/structure" gets the
        // XML above, and any other path gets "{}".
        MockWebServer web = new MockWebServer();
        web.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setBody(request.getPath().endsWith("/structure") ? structure : "{}");
            }
        });
        web.start();
        try {
            // A second AppHost pointed at the mock server starts the splash screen, which queues
            // the intent for MainActivity.
            new AppHost(web.url("/").toString()).start(SplashActivity.class);
            // MainActivity is built from that queued intent so the test holds a controller and can
            // recreate it.
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                    shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
            // The device feed's name appears once the settings tab has loaded.
            host.waitFor(() -> AppHost.screen(controller.get()).contains("Ana's phone"));

            // Built again (a configuration change), its page comes back through the fragment's
            // no-argument constructor, and the screen can pause.
            controller.recreate();
            // The test only requires that recreating and pausing throw nothing.
            controller.pause();
        } finally {
            // The mock server is shut down in finally, so a failed assertion does not leave it
            // running.
            web.shutdown();
        }
    }
}
