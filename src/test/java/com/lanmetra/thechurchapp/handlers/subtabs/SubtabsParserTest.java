/*
 * Robolectric unit tests of the sub-tabs parser: load creates a "SubTabs" handler with no feed URL
 * and passes a body straight to FeedLoaded, as a 200 answer with no headers, with no network
 * involved. The test then reads the handler's tabs list and hasData for an XML body, a JSON body
 * and a body whose only tab has no handler.
 */
package com.lanmetra.thechurchapp.handlers.subtabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.more.MoreHandler;
import com.lanmetra.thechurchapp.handlers.table.TableHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SubtabsParserTest {
    private static SubtabsHandler load(String body) {
        // With a null feed source nothing is fetched; the body comes only from the FeedLoaded call
        // below.
        SubtabsHandler handler = (SubtabsHandler) NavigationHandler.CreateHandler("SubTabs", (String) null);
        handler.FeedLoaded(body, 200, Collections.<String, String>emptyMap(), false);
        return handler;
    }

    @Test
    public void tabsAreReadFromXmlOrJsonAndATabWithoutHandlerIsRejected() {
        // Three tabs: a list tab with a URL, a tab with an unknown handler, and a MoreInfo tab
        // without a URL.
        SubtabsHandler xml = load("<subtabs>"
                + "<tab><name> Youth </name><handler>list</handler><url>http://localhost/youth.json</url></tab>"
                + "<tab><name>Kids</name><handler>nowhere</handler></tab>"
                + "<tab><name>Choir</name><handler>MoreInfo</handler></tab>"
                + "</subtabs>");
        assertTrue(xml.hasData());
        assertEquals(3, xml.tabs.size());
        // The name " Youth " is read back as "Youth", so surrounding spaces are trimmed.
        assertEquals("Youth", xml.tabs.get(0).getName());
        assertTrue(xml.tabs.get(0).getNavigationHandler() instanceof TableHandler);
        assertEquals("http://localhost/youth.json", xml.tabs.get(0).getNavigationHandler().getFeedSource());
        // An unknown handler leaves a handler without a screen (the tab shows the error screen).
        assertNull(xml.tabs.get(1).getNavigationHandler().getFragment());
        // A tab's url does not carry over to the next tab.
        assertTrue(xml.tabs.get(2).getNavigationHandler() instanceof MoreHandler);
        // The MoreInfo tab has no feed source of its own, although the tab before it had a URL.
        assertNull(xml.tabs.get(2).getNavigationHandler().getFeedSource());

        // JSON tabs come from "items": "title" names the tab, and the first action's "type" and
        // "url" give the handler; the second item has no actions.
        SubtabsHandler json = load("{\"items\":[{\"title\":\"Youth\",\"actions\":[{\"type\":\"list\",\"url\":\"http://localhost/youth.json\"}]},{\"title\":\"Empty\"}]}");
        assertEquals(2, json.tabs.size());
        assertTrue(json.tabs.get(0).getNavigationHandler() instanceof TableHandler);
        // A JSON item without actions gives a tab with a null handler rather than no tab.
        assertNull(json.tabs.get(1).getNavigationHandler());

        SubtabsHandler broken = load("<subtabs><tab><name>Youth</name></tab></subtabs>");
        // A single XML tab with no handler leaves the handler without data.
        assertFalse(broken.hasData());
    }
}
