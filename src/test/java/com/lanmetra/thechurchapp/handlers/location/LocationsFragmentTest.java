/*
 * Robolectric tests for the campuses map screen. They check its pins, drawer list and popup as the
 * simulated GPS fix changes, and the empty-feed case. The static helpers gps, fix, openFromExplore
 * and names set up a device with location, make fixes, reach a screen through the Sermons tab's
 * Explore list and read location names from a list; NearbyLocationsFragmentTest reuses them. tap
 * and slide drive touch input and the drawer's animation by hand, stepping the main looper
 * themselves.
 */
package com.lanmetra.thechurchapp.handlers.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmetra.thechurchapp.AppHost;
import com.lanmetra.thechurchapp.handlers.browser.BrowserActivity;
import com.lanmetra.thechurchapp.Rows;
import com.lanmetra.thechurchapp.ecclesiahollywood.R;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.table.PlainTableViewTest;
import com.lanmetra.widgets.map.LocationsMapView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LocationsFragmentTest {
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** The device: location granted, GPS on, no fix yet. */
    static ShadowLocationManager gps() {
        // The fine location permission is granted and GPS enabled, but no last known location is
        // set, so a screen opened now starts without a user position.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager manager = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return manager;
    }

    /** A GPS fix at the place. */
    static android.location.Location fix(double latitude, double longitude) {
        // The fix is stamped with both the wall clock and the elapsed-realtime clock, so a fix
        // made now has the same age on each.
        android.location.Location location = new android.location.Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /** Opens a row of the Sermons tab's "Explore" list and the screen it starts. */
    static Activity openFromExplore(AppHost host, String row) throws Exception {
        // Each follow takes the activity started by the previous tap, so the chain runs Sermons,
        // then Explore, then the named row's screen.
        Activity main = PlainTableViewTest.openSermons(host);
        PlainTableViewTest.tapRow(host, main, "Explore");
        Activity explore = host.follow(main);
        PlainTableViewTest.tapRow(host, explore, row);
        return host.follow(explore);
    }

    /**
     * Items are cast to this package's Location, not android.location.Location; an adapter of
     * other items fails with ClassCastException.
     */
    static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((Location) list.getAdapter().getItem(i)).name);
        }
        return names;
    }

    /**
     * Both events use time 0 and meta state 0. A DOWN then UP at one point with no move between
     * reaches the view as a tap, and idle then runs what the tap posted.
     */
    private static void tap(View view, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        AppHost.idle();
    }

    /** Runs the drawer's slide as the frames of a second would (Robolectric draws no frames). */
    private static void slide(DrawerLayout drawer) {
        // Sixty steps of 16 ms advance 960 ms of looper time, and computeScroll after each step
        // moves the drawer's scroller by that much.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
    }

    private static String popupName(Activity activity) {
        View popup = activity.findViewById(R.id.locationPopup);
        // The assertion fails the test at once if the popup is hidden, before its name is read.
        assertEquals(View.VISIBLE, popup.getVisibility());
        return ((TextView) popup.findViewById(R.id.row_name)).getText().toString();
    }

    @Test
    public void mapPinsListAndPopupFollowTheUserLocation() throws Exception {
        ShadowLocationManager gps = gps();
        final Activity map = openFromExplore(host, "Our campuses");
        final ListView list = (ListView) map.findViewById(android.R.id.list);
        host.waitFor(() -> list.getAdapter() != null);
        assertEquals("[Hollywood campus, Downtown campus, Mid-City campus, Santa Monica campus]", names(list).toString());
        // The spinner must already be hidden once the adapter exists.
        assertFalse(map.findViewById(R.id.loading_spinner).isShown());

        // Without a user location the map zooms to all pins: Mid-City lies at their centre.
        LocationsMapView mapView = (LocationsMapView) ((ViewGroup) map.findViewById(R.id.contentContainer)).getChildAt(0);
        // The tap goes to the view's centre, halved as floats so an odd width keeps its half
        // pixel.
        tap(mapView, mapView.getWidth() / 2f, mapView.getHeight() / 2f);
        assertEquals("Mid-City campus", popupName(map));

        // The user moves to Santa Monica: the list re-sorts and the popup keeps its location.
        gps.simulateLocation(fix(34.0100, -118.4950));
        // idle runs the work the simulated fix posts before the list order is read.
        AppHost.idle();
        assertEquals("[Santa Monica campus, Mid-City campus, Hollywood campus, Downtown campus]", names(list).toString());
        // The popup still shows Mid-City after the re-sort has moved Mid-City to second place.
        assertEquals("Mid-City campus", popupName(map));
        map.findViewById(R.id.locationPopup).performClick();
        Intent geo = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, geo.getAction());
        // The geo URI must start with the location's coordinates to six decimals and end with its
        // percent-encoded name in parentheses; the part between is not checked. The URI string
        // itself is the failure message.
        assertTrue(geo.getDataString(), geo.getDataString().startsWith("geo:34.058750,-118.367450?") && geo.getDataString().endsWith("(Mid-City%20campus)"));

        // The drawer's list: a row shows its location in the popup, whose tap opens its page.
        DrawerLayout drawer = (DrawerLayout) map.findViewById(R.id.drawer);
        // The menu button only starts the drawer opening; it counts as open after slide has run
        // the animation.
        map.findViewById(R.id.drawerMenuButton).performClick();
        slide(drawer);
        assertTrue(drawer.isDrawerOpen(Gravity.RIGHT));
        // Tapping a drawer row puts that location in the popup. The second slide lets the drawer's
        // closing run to its end, and it must then be closed.
        Rows.tap(host, map, "Hollywood campus");
        assertEquals("Hollywood campus", popupName(map));
        slide(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.RIGHT));
        map.findViewById(R.id.locationPopup).performClick();
        Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), page.getComponent().getClassName());
        // The captured browser intent is launched through Rows.delivered so the URL the WebView
        // loaded can be checked.
        Activity browser = host.start(Rows.delivered(page));
        assertEquals(host.server.url() + "apps/ECCLESIAHOLLYWOOD/pages/campuses.html",
                shadowOf((WebView) browser.findViewById(R.id.browser_webview)).getLastLoadedUrl());
    }

    @Test
    public void feedWithoutLocationsShowsTheEmptyView() throws Exception {
        // This screen is started straight from the handler's intent for the locations-empty feed,
        // not through Explore.
        Intent intent = NavigationHandler.CreateHandler("Locations", host.server.url() + "apps/ECCLESIAHOLLYWOOD/feeds/locations-empty.xml")
                .getIntent(RuntimeEnvironment.getApplication());
        final Activity map = host.start(intent);
        // The empty view must show and the spinner must hide. The full screen dump is the failure
        // message if the title is missing.
        host.waitFor(() -> map.findViewById(R.id.map_empty).isShown());
        assertFalse(map.findViewById(R.id.loading_spinner).isShown());
        assertTrue(AppHost.screen(map).toString(), AppHost.screen(map).contains("title: New campuses"));
    }
}
