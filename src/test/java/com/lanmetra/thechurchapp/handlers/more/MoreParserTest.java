/*
 * Parser test for MoreHandler. It feeds a body straight into FeedLoaded with status 200 and no
 * headers, then reads the parsed title, description, banner URLs and button groups for an XML page
 * and a JSON page, and checks that malformed XML leaves no data.
 */
package com.lanmetra.thechurchapp.handlers.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MoreParserTest {
    private static MoreHandler load(String body) {
        // The handler is made with a null feed source, and FeedLoaded is then given the body
        // directly.
        MoreHandler handler = (MoreHandler) NavigationHandler.CreateHandler("MoreInfo", (String) null);
        handler.FeedLoaded(body, 200, Collections.<String, String>emptyMap(), false);
        return handler;
    }

    @Test
    public void xmlPageGivesBannersAndLinkButtonsAndBrokenXmlFails() {
        MoreHandler page = load("<more><title>Choir</title><description> Thursdays </description>"
                + "<banner>http://localhost/a.png</banner><banner>not a url</banner><banner>http://localhost/b.png</banner>"
                + "<map>http://localhost/map</map><twitter>http://localhost/tw</twitter><facebook>http://localhost/fb</facebook></more>");
        assertTrue(page.hasData());
        assertEquals("Choir", page.title);
        // The spaces around the description are trimmed.
        assertEquals("Thursdays", page.description);
        // The "not a url" banner is dropped, and the two valid URLs keep their order.
        assertEquals("[http://localhost/a.png, http://localhost/b.png]", page.getBannerUrls().toString());
        // map (and give) before the description, twitter and facebook after it; all open outside.
        assertEquals(1, page.getButtons(0).size());
        assertEquals(2, page.getButtons(1).size());
        assertEquals("http://localhost/map", page.getButtons(0).get(0).getNavigationHandler().getFeedSource());
        // giveUrl stays null because the page has no give element.
        assertNull(page.giveUrl);

        // JSON: the banner comes from a banner header, the buttons from the item groups.
        MoreHandler json = load("{\"title\":\"About\",\"body\":\"Hi\",\"header\":{\"style\":\"banner\",\"items\":[{\"images\":[{\"url\":\"http://localhost/c.png\",\"width\":10,\"height\":10}]}]},"
                + "\"itemGroups\":[{\"items\":[]},{\"items\":[{\"title\":\"Give\"}]}]}");
        // In JSON the description comes from body.
        assertEquals("Hi", json.description);
        assertEquals("[http://localhost/c.png]", json.getBannerUrls().toString());
        // The first item group is empty, so hasButtons(0) is false; the second gives one button
        // named Give.
        assertFalse(json.hasButtons(0));
        assertEquals("Give", json.getButtons(1).get(0).getName());

        // The title element is never closed, so the XML is invalid and hasData reports no data.
        assertFalse(load("<more><title>Choir</more>").hasData());
    }
}
