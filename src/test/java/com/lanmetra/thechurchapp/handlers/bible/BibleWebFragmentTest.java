/*
 * Robolectric tests of the Bible tab's WebView page and the fcbhbible: links it sends.
 * openBibleTab starts the splash screen, follows it to MainActivity, selects tab 4 and waits for
 * the WebView to load a URL. Each test then acts for the page through the shadow's WebViewClient,
 * calling onPageFinished or shouldOverrideUrlLoading. It checks the resulting action-bar title, or
 * the MediaActivity that opens with the playlist request.
 */
package com.lanmetra.thechurchapp.handlers.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;

import com.lanmetra.thechurchapp.AppHost;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.SplashActivity;
import com.lanmetra.thechurchapp.ecclesiahollywood.R;
import com.lanmetra.thechurchapp.media.MediaActivity;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The Bible tab of the sample app: its chapter page and the page's fcbhbible: links. The test
 * plays the WebView's part (Robolectric runs no page): it finishes the load and follows the links.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BibleWebFragmentTest {
    private AppHost host;
    private MainActivity main;
    private WebView webView;

    @Before
    public void openBibleTab() throws Exception {
        host = new AppHost();
        main = (MainActivity) host.follow(host.start(SplashActivity.class));
        host.waitFor(() -> main.contentLoaded);
        main.getSupportActionBar().getTabAt(4).select();
        host.waitFor(() -> main.findViewById(R.id.bible_webview) != null
                && shadowOf((WebView) main.findViewById(R.id.bible_webview)).getLastLoadedUrl() != null);
        webView = (WebView) main.findViewById(R.id.bible_webview);
    }

    @After
    public void stop() {
        host.stop();
    }

    /**
     * Reads the action-bar title, which is the first screen entry, after running a second of
     * main-looper time so the fade has set the new text.
     */
    private String title() {
        // The title fades to its new text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return AppHost.screen(main).get(0);
    }

    @Test
    public void bibleTabLoadsChapterAndTitle() throws Exception {
        // The first load is the default chapter, John 3 of the ENG WEB translation, served by the
        // stub server.
        assertEquals(host.server.url() + "bible/auto/ENG/WEB/John/3", shadowOf(webView).getLastLoadedUrl());

        // Finishing the page makes the fragment load a javascript: URL that asks the page's
        // bookTitle for the book name.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        assertEquals("javascript:document.location = 'fcbhbible:newchapter:' + bookTitle(\"John\") + ':3'",
                shadowOf(webView).getLastLoadedUrl());
        // The page's bookTitle answers.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "fcbhbible:newchapter:John:3"));
        assertEquals("title: John 3", title());
    }

    @Test
    public void titleFollowsPage() throws Exception {
        // The reader scrolls on into the next chapter.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "fcbhbible:newchapter:John:4"));
        assertEquals("title: John 4", title());
    }

    @Test
    public void listenOpensBookPlaylistAtChapter() throws Exception {
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                "fcbhbible:playlist:ENG:WEB:John:3:PARAMETERS=bitrate=64"));
        // The playlist link starts MediaActivity from main, and follow returns it.
        Activity media = host.follow(main);
        host.waitFor(() -> AppHost.screen(media).contains("John 3"));

        assertTrue(media instanceof MediaActivity);
        assertEquals("John 3", AppHost.screen(media).get(0));
        // The text after PARAMETERS= is added to the playlist request's query string after
        // playlist=true.
        assertTrue(host.server.requests().toString().contains("GET /bible/playlist/ENG/WEB/John.xml?playlist=true&bitrate=64"));
    }
}
