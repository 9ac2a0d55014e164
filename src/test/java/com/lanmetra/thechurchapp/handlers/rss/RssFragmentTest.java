/*
 * Tests RSS list screens in two setups. One is the news tab of the main screen against the stub
 * server. The other is standalone feed screens fed by a MockWebServer. startApp goes from the
 * splash screen to the main screen and waits until a known item is listed. newsRequests counts
 * feed fetches, so a reload can be proved. The tests cover the row text and unread flags, a reload
 * that does not duplicate rows, and opening an item, which records it as read and shows it as
 * HTML. They also cover Today/Yesterday headings and feeds that are empty or fail.
 */
package com.lanmetra.thechurchapp.handlers.rss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.lanmetra.thechurchapp.AppHost;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.Rows;
import com.lanmetra.thechurchapp.SplashActivity;
import com.lanmetra.thechurchapp.ecclesiahollywood.R;
import com.lanmetra.thechurchapp.handlers.browser.BrowserActivity;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RssFragmentTest {
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private MainActivity startApp() throws Exception {
        final MainActivity main = (MainActivity) host.follow(host.start(SplashActivity.class));
        host.waitFor(() -> main.contentLoaded && AppHost.screen(main).contains("Food drive this Saturday"));
        return main;
    }

    private long newsRequests() {
        // The count covers every request in the log whose path ends with the news feed. Comparing
        // it with an earlier count shows that a new fetch happened.
        return host.server.requests().stream().filter(r -> r.path.endsWith("feeds/news.xml")).count();
    }

    @Test
    public void newsTabShowsTheFeedOnceAfterAReload() throws Exception {
        MainActivity main = startApp();

        List<String> screen = AppHost.screen(main);
        assertEquals("title: Ecclesia Hollywood News", screen.get(0));
        // Joining the lines with "|" turns the check into an order check: each date heading comes
        // before its title and description.
        String rows = String.join("|", screen);
        assertTrue(rows, rows.contains("December 14|Christmas Eve services|Join us at 5 pm and 11 pm for carols and candlelight.|"
                + "December 9|Food drive this Saturday|Bring canned goods to the front hall from 9 am."));
        ListView list = (ListView) main.findViewById(android.R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Every row starts unread, so each viewed flag is shown.
            assertEquals(View.VISIBLE, list.getChildAt(i).findViewById(R.id.item_viewed_flag).getVisibility());
        }

        // Coming back to the tab loads the feed again.
        long loads = newsRequests();
        ActionBar bar = main.getSupportActionBar();
        bar.getTabAt(1).select();
        AppHost.idle();
        bar.getTabAt(0).select();
        // Switching to the second tab and back makes the news tab fetch its feed again, and the
        // rising count proves it.
        host.waitFor(() -> newsRequests() > loads);
        host.waitFor(() -> AppHost.screen(main).contains("Food drive this Saturday"));
        // The list still holds two rows after the reload, so the fetched items replace the old
        // rows rather than adding to them.
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void openingAnItemMarksItReadAndShowsItsPage() throws Exception {
        MainActivity main = startApp();
        String link = host.server.url() + "apps/ECCLESIAHOLLYWOOD/pages/christmas.html";

        Rows.tap(host, main, "Christmas Eve services");

        // Read state is stored in the preferences file named by the rss_history string, keyed by
        // the item's link.
        assertTrue(main.getSharedPreferences(main.getString(R.string.rss_history), Context.MODE_PRIVATE).getBoolean(link, false));
        ListView list = (ListView) main.findViewById(android.R.id.list);
        // Only the opened row's flag becomes INVISIBLE, which hides it but keeps its space. The
        // other row stays flagged.
        assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.item_viewed_flag).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.item_viewed_flag).getVisibility());

        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), intent.getComponent().getClassName());
        Activity browser = host.start(Rows.delivered(intent));

        assertEquals("title: Christmas Eve services", AppHost.screen(browser).get(0));
        // The item's HTML is loaded with its link as the base URL, so relative links in the
        // content resolve against the item's page.
        ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) browser.findViewById(R.id.browser_webview)).getLastLoadDataWithBaseURL();
        assertEquals(link, page.baseUrl);
        assertTrue(page.data, page.data.startsWith("<!DOCTYPE html>"));
        assertTrue(page.data, page.data.contains("<title>Christmas Eve services</title>"));
        assertTrue(page.data, page.data.contains("<h1 class=\"tcaPostHeader\"><a class=\"tcaPostHeaderUrl\" href=\"" + link + "\">Christmas Eve services</a></h1>"));
        assertTrue(page.data, page.data.contains("<div class=\"tcaPostDate\">December 14, 2026</div>"));
        assertTrue(page.data, page.data.contains("<div class=\"tcaPostContent\"><p>Join us at 5 pm and 11 pm for carols and candlelight.</p></div>"));
    }

    /** An RSS tab on a feed at url, as the structure makes it, on its own screen. */
    private Activity startFeed(String url) throws Exception {
        return host.start(NavigationHandler.CreateHandler("RSSList", url).getIntent(RuntimeEnvironment.getApplication()));
    }

    private static String rfc822(Date date) {
        // Uses the RSS pubDate pattern in GMT with a US locale, so day and month names are English
        // whatever the default locale.
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(date);
    }

    @Test
    public void dateTextsAndEmptyOrFailedFeeds() throws Exception {
        MockWebServer web = new MockWebServer();
        long now = System.currentTimeMillis();
        // 3600000 ms is one hour. The items are dated one hour and thirty hours before now, and
        // the screen is expected to head them Today and Yesterday.
        web.enqueue(new MockResponse().setBody("<rss version=\"2.0\"><channel><title>Parish notes</title>"
                + "<item><title>Fresh</title><link>http://localhost/a</link><description>a</description><pubDate>" + rfc822(new Date(now - 3600000L)) + "</pubDate></item>"
                + "<item><title>Older</title><link>http://localhost/b</link><description>b</description><pubDate>" + rfc822(new Date(now - 30 * 3600000L)) + "</pubDate></item>"
                + "</channel></rss>"));
        // MockWebServer serves queued responses in order, whatever the path. So the order of the
        // startFeed calls decides which screen gets the empty feed and which gets the 500.
        web.enqueue(new MockResponse().setBody("<rss version=\"2.0\"><channel><title>Nothing yet</title></channel></rss>"));
        web.enqueue(new MockResponse().setResponseCode(500).setBody("down"));
        web.start();
        try {
            final Activity notes = startFeed(web.url("/notes.xml").toString());
            host.waitFor(() -> AppHost.screen(notes).contains("Older"));
            String screen = String.join("|", AppHost.screen(notes));
            assertTrue(screen, screen.contains("title: Parish notes|Today|Fresh|a|Yesterday|Older|b"));

            String error = RuntimeEnvironment.getApplication().getString(R.string.error_default_text);
            for (String path : new String[]{"/empty.xml", "/failed.xml"}) {
                final Activity feed = startFeed(web.url(path).toString());
                host.waitFor(() -> AppHost.screen(feed).contains(error));
                assertNotNull(feed.findViewById(android.R.id.list));
                // The list is not visible for the empty feed or the failed one. Both show the
                // default error text instead.
                assertTrue(path, feed.findViewById(android.R.id.list).getVisibility() != View.VISIBLE);
            }
        } finally {
            // Shutting down in finally frees the server's port even when an assertion fails.
            web.shutdown();
        }
    }
}
