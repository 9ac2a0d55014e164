package com.lanmetra.thechurchapp.handlers.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.webkit.WebView;

import com.lanmetra.thechurchapp.AppHost;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.Rows;
import com.lanmetra.thechurchapp.SplashActivity;
import com.lanmetra.thechurchapp.ecclesiahollywood.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.URLEncoder;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BrowserFragmentTest {
    /**
     * Expected URLs are built from host.server.url(), since pages load relative to this host's
     * server.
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

    /** Taps "Find a campus near you" in the More list and opens the page it starts. */
    private Activity openCampuses() throws Exception {
        Rows.tap(host, Rows.openMore(host), "Find a campus near you");
        // The tap only records a started intent, so the test takes it from the shadow application
        // and checks that it targets BrowserActivity. It then starts that activity through the
        // host.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), intent.getComponent().getClassName());
        return host.start(Rows.delivered(intent));
    }

    @Test
    public void internalPageShowsItsUrlWithControlsAndShareSheet() throws Exception {
        Activity browser = openCampuses();
        // The campuses page sits under the app's pages path on the host server.
        String page = host.server.url() + "apps/ECCLESIAHOLLYWOOD/pages/campuses.html";

        WebView webView = (WebView) browser.findViewById(R.id.browser_webview);
        assertEquals(page, shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());

        Menu menu = shadowOf(browser).getOptionsMenu();
        assertNotNull(menu.findItem(R.id.browser_back));
        assertNotNull(menu.findItem(R.id.browser_forward));
        assertNotNull(menu.findItem(R.id.browser_refresh));
        // performIdentifierAction returns true when the item is handled. Share then starts a
        // chooser whose EXTRA_INTENT holds the ACTION_SEND intent.
        assertTrue(menu.performIdentifierAction(R.id.menuitem_share_content, 0));
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Our campuses", share.getStringExtra(Intent.EXTRA_SUBJECT));
        // The shared text is a sentence, a newline, then the page URL, so the link follows the
        // message.
        assertEquals("Find an Ecclesia Hollywood campus near you\n" + page, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aboutTabLoadsItsPageRelativeToTheServer() throws Exception {
        // follow moves from the splash screen to the main activity, and waitFor polls until its
        // content has loaded.
        final MainActivity main = (MainActivity) host.follow(host.start(SplashActivity.class));
        host.waitFor(() -> main.contentLoaded);
        ((ViewPager) main.findViewById(R.id.viewPager)).setCurrentItem(3, false);
        // The tab's WebView may not exist yet, so the wait needs both the view and a loaded URL
        // before the assert can read it.
        host.waitFor(() -> main.findViewById(R.id.browser_webview) != null
                && shadowOf((WebView) main.findViewById(R.id.browser_webview)).getLastLoadedUrl() != null);
        assertEquals(host.server.url() + "apps/ECCLESIAHOLLYWOOD/pages/about.html",
                shadowOf((WebView) main.findViewById(R.id.browser_webview)).getLastLoadedUrl());
    }

    @Test
    public void pageCallbackForCurrentLocationCallsTheNamedFunction() throws Exception {
        Activity browser = openCampuses();
        WebView webView = (WebView) browser.findViewById(R.id.browser_webview);
        // The callback URL carries URL-encoded JSON with one request, id currentLocation and
        // method get. Its callback names the page function showNearest with three arguments in
        // order: lat and lng as doubles, error as a string. The answer calls that function with
        // values in that order.
        String callback = "browser://callback?" + URLEncoder.encode("{\"requests\":[{\"id\":\"currentLocation\",\"method\":\"get\","
                + "\"callback\":{\"name\":\"showNearest\",\"args\":[{\"name\":\"lat\",\"type\":\"double\"},"
                + "{\"name\":\"lng\",\"type\":\"double\"},{\"name\":\"error\",\"type\":\"string\"}]}}]}", "UTF-8");

        // Without the permission the app asks for it; a refusal answers with the error.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, callback));
        // The override returns true, so the URL is handled and not loaded. With no permission
        // granted, the activity asks for fine location.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(browser).getLastRequestedPermission().requestedPermissions[0]);
        // Answers the permission request with a denial.
        browser.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        // After a refusal, both coordinates are null and error is a quoted string message. Doubles
        // appear unquoted in the call.
        assertEquals("showNearest(null,null,\"The current location is not available.\")", shadowOf(webView).getLastEvaluatedJavascript());

        // With the permission and a known location the function gets it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Grant the permission, then give the GPS provider a last known location so the next
        // request can be answered at once.
        LocationManager manager = (LocationManager) browser.getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(34.0901);
        location.setLongitude(-118.2801);
        location.setTime(System.currentTimeMillis());
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        // The same callback now goes straight to the location without a permission request. The
        // result is 34.0901 and -118.2801 with a null error.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, callback));
        assertEquals("showNearest(34.0901,-118.2801,null)", shadowOf(webView).getLastEvaluatedJavascript());
    }
}
