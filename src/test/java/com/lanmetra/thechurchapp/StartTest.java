/*
 * Starts the app from SplashActivity against stub servers and checks how startup ends. The sample
 * app reaches MainActivity with five tabs, and a failing structure still gives four placeholder
 * pages. A setup request whose connection drops leaves MainActivity without content, a television
 * device gets the phone-only error, and a splash that stops after MainActivity resumes leaves
 * MainActivity current. Two tests share startPages, which serves a tabless app made of a Bible
 * page and an item with no actions. They check the rebuild when the app instance changes, and that
 * a page swiped away no longer sets the title. Each test creates and stops its own AppHost or
 * MockWebServer in try/finally.
 */
package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.TextView;

import com.lanmetra.thechurchapp.api.ApiConfig;
import com.lanmetra.thechurchapp.ecclesiahollywood.R;
import com.lanmetra.util.ApplicationInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashReachesMainWithTheServedTabs() throws Exception {
        AppHost host = new AppHost();
        try {
            Activity activity = host.follow(host.start(SplashActivity.class));
            final MainActivity main = (MainActivity) activity;
            // Waiting for a news item's text as well as contentLoaded makes sure the first tab's
            // feed is on screen, not only the tab list.
            host.waitFor(() -> main.contentLoaded && AppHost.screen(main).contains("Christmas Eve services"));

            List<String> screen = AppHost.screen(main);
            // News must show as selected and the other four tabs must be present; containsAll does
            // not check their order.
            assertTrue(screen.containsAll(Arrays.asList("tab: News (selected)", "tab: Sermons", "tab: Listen", "tab: About", "tab: Bible")));
            // The pager holds one page per tab.
            assertEquals(5, ((ViewPager) main.findViewById(R.id.viewPager)).getAdapter().getCount());
            assertTrue(screen.contains("title: Ecclesia Hollywood News"));
        } finally {
            host.stop();
        }
    }

    @Test
    public void aFailedStructureGivesPlaceholderPages() throws Exception {
        // Setup succeeds, while the structure and every other request get 500.
        MockWebServer server = serverAnswering(new MockResponse().setBody("{\"title\":\"Offline\",\"constants\":{\"website_url\":\"x\"}}"));
        try {
            AppHost host = new AppHost(server.url("/").toString());
            final MainActivity main = (MainActivity) host.follow(host.start(SplashActivity.class));
            host.waitFor(() -> main.contentLoaded);
            // With the structure failing, the pager still holds four pages.
            assertEquals(4, ((ViewPager) main.findViewById(R.id.viewPager)).getAdapter().getCount());
        } finally {
            server.shutdown();
        }
    }

    @Test
    public void aSetupThatNeverAnswersKeepsTheSplash() throws Exception {
        // The server reads the setup request and then drops the connection, so setup never gets an
        // answer.
        MockWebServer server = serverAnswering(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST));
        try {
            AppHost host = new AppHost(server.url("/").toString());
            final MainActivity main = (MainActivity) host.follow(host.start(SplashActivity.class));
            // Waits only until the request has arrived; the dropped connection comes after it.
            host.waitFor(() -> server.getRequestCount() > 0);
            // The extra 300 ms of real time and the idle give the failed request's handling time
            // to reach the main thread before the checks.
            Thread.sleep(300);
            AppHost.idle();
            // No content, no pager inflated, and the activity is not finishing.
            assertTrue(!main.contentLoaded && main.findViewById(R.id.viewPager) == null && !main.isFinishing());
        } finally {
            server.shutdown();
        }
    }

    @Test
    public void theSplashStoppingAfterMainShowsLeavesMainCurrent() throws Exception {
        AppHost host = new AppHost();
        try {
            // As the system does: the splash pauses, the next screen resumes, then the splash stops.
            ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup().pause();
            // follow hands over from the already paused splash; the splash's stop() comes only
            // after MainActivity is up.
            Activity main = host.follow(splash.get());
            splash.stop();
            // The splash stopping last must not take over as, or clear, the app's current
            // activity.
            assertSame(main, TheChurchApp.getCurrentActivity());
        } finally {
            host.stop();
        }
    }

    /** An app without tabs whose pages are a Bible and an item with no handler (an error page). */
    private static MainActivity startPages(MockWebServer server) throws Exception {
        // Answers by path suffix, so one server serves setup, structure and the Bible data; any
        // other path gets 500.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                return path.endsWith("/setup") ? new MockResponse().setBody("{\"title\":\"Pages\",\"display_options\":{\"showBottomBar\":false,\"showTopBar\":true}}")
                        : path.endsWith("/structure") ? new MockResponse().setBody("{\"items\":[{\"title\":\"Bible\",\"actions\":[{\"type\":\"Bible\",\"url\":\"bible.xml\"}]},{\"title\":\"Soon\",\"actions\":[]}]}")
                        : path.endsWith("/bible.xml") ? new MockResponse().setBody("<data><organizationid>42</organizationid><organization>O</organization><chaptertoload>x</chaptertoload><languagetoload>ENG</languagetoload><versiontoload>WEB</versiontoload></data>")
                        : new MockResponse().setResponseCode(500);
            }
        });
        server.start();
        AppHost host = new AppHost(server.url("/").toString());
        final MainActivity main = (MainActivity) host.follow(host.start(SplashActivity.class));
        // Ready once the Bible WebView exists and has loaded a URL, so the callers can drive it
        // straight away.
        host.waitFor(() -> main.contentLoaded && main.findViewById(R.id.bible_webview) != null
                && shadowOf((WebView) main.findViewById(R.id.bible_webview)).getLastLoadedUrl() != null);
        return main;
    }

    @Test
    public void aPageWithoutHandlerIsRebuiltWhenTheAppComesBack() throws Exception {
        MockWebServer server = new MockWebServer();
        try {
            MainActivity main = startPages(server);
            // Back from another app on the stack, the pages are rebuilt.
            main.onAppInstanceChanged(ApplicationInstance.getCurrentInstance());
            // The pager still holds both pages after the rebuild, the item without a handler
            // included.
            assertEquals(2, ((ViewPager) main.findViewById(R.id.viewPager)).getAdapter().getCount());
        } finally {
            server.shutdown();
        }
    }

    @Test
    public void aSwipeWithoutTabsDeactivatesThePageLeft() throws Exception {
        MockWebServer server = new MockWebServer();
        try {
            MainActivity main = startPages(server);
            // The Bible WebView sits on the first page, which setCurrentItem(1) then moves away
            // from.
            WebView bible = (WebView) main.findViewById(R.id.bible_webview);
            ((ViewPager) main.findViewById(R.id.viewPager)).setCurrentItem(1);
            // The Bible page, left, reads on into a chapter: the title is no longer its to set.
            shadowOf(bible).getWebViewClient().shouldOverrideUrlLoading(bible, "fcbhbible:newchapter:John:4");
            // A second of idling lets any title change posted from the WebView callback run before
            // the check.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertFalse(AppHost.screen(main).toString(), AppHost.screen(main).contains("title: John 4"));
        } finally {
            server.shutdown();
        }
    }

    /** Answers setup with the given response and everything else with 500. */
    private static MockWebServer serverAnswering(final MockResponse setup) throws Exception {
        // Every setup request is answered with the same MockResponse object, and any other path
        // with 500.
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return request.getPath().endsWith("/setup") ? setup : new MockResponse().setResponseCode(500);
            }
        });
        server.start();
        return server;
    }

    @Test
    @Config(qualifiers = "television")
    public void anUnsupportedDeviceGetsThePhoneOnlyError() throws Exception {
        AppHost host = new AppHost();
        try {
            Activity error = host.follow(host.start(SplashActivity.class));
            assertEquals(ErrorActivity.class, error.getClass());
            // Reads the error text view directly, rather than searching the screen dump.
            String text = ((TextView) error.findViewById(R.id.error_text)).getText().toString();
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_phoneonly), text);
        } finally {
            host.stop();
        }
    }
}
