/*
 * Robolectric test for the "Campuses nearby" list. With a GPS fix set before the screen opens,
 * rows come sorted by distance with a distance label and re-sort when a new fix arrives, and a row
 * opens its page in BrowserActivity. It borrows gps, fix, openFromExplore and names from
 * LocationsFragmentTest.
 */
package com.lanmetra.thechurchapp.handlers.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.LocationManager;
import android.webkit.WebView;
import android.widget.ListView;

import com.lanmetra.thechurchapp.AppHost;
import com.lanmetra.thechurchapp.Rows;
import com.lanmetra.thechurchapp.ecclesiahollywood.R;
import com.lanmetra.thechurchapp.handlers.browser.BrowserActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class NearbyLocationsFragmentTest {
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
    public void rowsSortedByDistanceFollowTheUserAndOpenTheirLocation() throws Exception {
        // The user is downtown when the list opens.
        ShadowLocationManager gps = LocationsFragmentTest.gps();
        // Unlike the map test, the fix is set as the last known location before the screen opens,
        // so the first sort already has a user position.
        gps.setLastKnownLocation(LocationManager.GPS_PROVIDER, LocationsFragmentTest.fix(34.0500, -118.2500));
        final Activity nearby = LocationsFragmentTest.openFromExplore(host, "Campuses nearby");
        final ListView list = (ListView) nearby.findViewById(android.R.id.list);
        host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        assertEquals("[Downtown campus, Hollywood campus, Mid-City campus, Santa Monica campus]", LocationsFragmentTest.names(list).toString());
        // The screen text must include a distance label in miles, and the screen dump is the
        // failure message.
        assertTrue(AppHost.screen(nearby).toString(), AppHost.screen(nearby).contains("0.4 mi"));

        // The user moves to Santa Monica.
        gps.simulateLocation(LocationsFragmentTest.fix(34.0100, -118.4950));
        AppHost.idle();
        // After the move the order is exactly the reverse of the downtown order.
        assertEquals("[Santa Monica campus, Mid-City campus, Hollywood campus, Downtown campus]", LocationsFragmentTest.names(list).toString());

        // A row opens its location's page.
        Rows.tap(host, nearby, "Hollywood campus");
        Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), page.getComponent().getClassName());
        Activity browser = host.start(Rows.delivered(page));
        assertEquals(host.server.url() + "apps/ECCLESIAHOLLYWOOD/pages/campuses.html",
                shadowOf((WebView) browser.findViewById(R.id.browser_webview)).getLastLoadedUrl());
    }
}
