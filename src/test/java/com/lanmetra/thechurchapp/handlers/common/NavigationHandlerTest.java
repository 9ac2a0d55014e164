/*
 * Tests NavigationHandler.CreateHandler, which turns a handler name and feed URL into a handler
 * object. The first word of the name, in any case, picks the class and HandlerType, and the full
 * name is kept as the handler name. Unknown, empty or null names give null, and so does a
 * registered name whose handler is no NavigationHandler. Browser names also decide whether the
 * page opens in BrowserActivity or FragmentHostActivity.
 */
package com.lanmetra.thechurchapp.handlers.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.handlers.browser.BrowserActivity;
import com.lanmetra.thechurchapp.handlers.browser.BrowserHandler;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistHandler;
import com.lanmetra.thechurchapp.handlers.rss.RssHandler;
import com.lanmetra.thechurchapp.handlers.table.TableHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NavigationHandlerTest {

    @Test
    public void theFirstWordOfTheNamePicksTheHandler() {
        NavigationHandler audio = NavigationHandler.CreateHandler("audio 3", "http://h/sermons.xml");
        assertSame(PlaylistHandler.class, audio.getClass());
        assertSame(HandlerType.PlayAudio, audio.type);
        assertEquals("audio 3", audio.getHandlerName());
        assertEquals("http://h/sermons.xml", audio.getFeedSource());

        // A null feed URL is accepted. The cast picks the String overload of CreateHandler.
        NavigationHandler video = NavigationHandler.CreateHandler("Video", (String) null);
        assertSame(PlaylistHandler.class, video.getClass());
        assertSame(HandlerType.PlayVideo, video.type);
        // "LIST" in capitals still selects TableHandler, so matching ignores case.
        assertSame(TableHandler.class, NavigationHandler.CreateHandler("LIST", "http://h/l.json").getClass());
        // Handlers the code names nowhere go by their HandlerType's name.
        assertSame(RssHandler.class, NavigationHandler.CreateHandler("rsslist", "http://h/n.xml").getClass());

        // An unregistered first word gives null, not a base handler.
        assertNull(NavigationHandler.CreateHandler("podcast", "http://h/p.xml"));
        assertNull(NavigationHandler.CreateHandler("", "http://h/p.xml"));
        // The null is cast so the call resolves to the String overload.
        assertNull(NavigationHandler.CreateHandler((String) null, "http://h/p.xml"));
        // A registered name of a handler that is no NavigationHandler.
        assertNull(NavigationHandler.CreateHandler("ItemContent", "http://h/i.json"));
    }

    @Test
    public void browserNamesGiveTheirStyleAndShowTheLink() {
        // "internalBrowser" and plain "browser" both target BrowserActivity. The feed URL becomes
        // the content URI unchanged.
        BrowserHandler internal = (BrowserHandler) NavigationHandler.CreateHandler("internalBrowser", "http://h/page.html");
        assertSame(BrowserActivity.class, internal.getTargetActivityClass());
        assertEquals("http://h/page.html", internal.getContentUri().toString());
        assertSame(BrowserActivity.class, NavigationHandler.CreateHandler("browser", "http://h/page.html").getTargetActivityClass());

        BrowserHandler external = (BrowserHandler) NavigationHandler.CreateHandler("externalBrowser", "http://h/page.html");
        // The external style targets FragmentHostActivity instead, with the same URL.
        assertSame(FragmentHostActivity.class, external.getTargetActivityClass());
        assertEquals("http://h/page.html", external.getContentUri().toString());
    }
}
