/*
 * Feeds XmlStructureParser and ApplicationStructure.parseJson small inline documents and checks
 * the navigation items they build. The XML test covers the header colour and the trimming of tab
 * names. It also checks that the Android handler and link elements take over from the generic
 * ones, and that tabs lacking a link or naming an unknown handler are dropped. A document without
 * tabs must throw SAXException and leave navigationItems null.
 */
package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistHandler;
import com.lanmetra.thechurchapp.handlers.rss.RssHandler;
import com.lanmetra.thechurchapp.handlers.table.TableHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.SAXException;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class XmlStructureParserTest {

    @Test
    public void readsTabsAndHeaderInTheNewAndTheOldFormat() throws Exception {
        ApplicationStructure structure = new ApplicationStructure();
        // Four tabs go in. The first has both generic and Android handler and link elements, the
        // second only the old handler and url, the third no link, and the fourth an unknown
        // handler.
        new XmlStructureParser().parse("<structure><header><color><red>255</red><green>0</green><blue>0</blue></color></header><tabs>"
                + "<tab><name> News </name><icon>rss</icon><handler>list</handler><handlerandroid>RSSList</handlerandroid>"
                + "<url>old.xml</url><linkandroid>http://h/news.xml</linkandroid></tab>"
                + "<tab><name>Old</name><handler>audio</handler><url>http://h/p.xml</url></tab>"
                + "<tab><name>No link</name><handlerandroid>list</handlerandroid></tab>"
                + "<tab><name>Unknown</name><handlerandroid>nothing</handlerandroid><linkandroid>http://h/x</linkandroid></tab>"
                + "</tabs></structure>", structure);

        // Red 255, green 0 and blue 0 come out as an ARGB hex string with full alpha: FF followed
        // by FF0000.
        assertEquals("#FFFF0000", structure.header.tintColorHex);
        List<?> items = structure.navigationItems;
        // Only two of the four tabs survive: the one without a link and the one whose handler is
        // "nothing" are dropped.
        assertEquals(2, items.size());
        NavigationHandler news = structure.navigationItems.get(0).getNavigationHandler();
        // The name " News " from the XML comes out trimmed.
        assertEquals("News", structure.navigationItems.get(0).getName());
        assertSame(RssHandler.class, news.getClass());
        assertEquals("http://h/news.xml", news.feedUri.toString());
        // The old-format tab, with handler audio and a plain url, still becomes a PlaylistHandler.
        assertSame(PlaylistHandler.class, structure.navigationItems.get(1).getNavigationHandler().getClass());
    }

    @Test
    public void aStructureWithoutTabsFailsAndKeepsTheItems() throws Exception {
        ApplicationStructure structure = new ApplicationStructure();
        try {
            new XmlStructureParser().parse("<structure><header/></structure>", structure);
            fail();
        } catch (SAXException expected) {
            // navigationItems is still null, so the failed parse assigned no list.
            assertNull(structure.navigationItems);
        }
    }

    @Test
    public void readsTheJsonFormIntoTheLiveStructure() {
        ApplicationStructure structure = new ApplicationStructure();
        // In the JSON form each item's action supplies the handler type and the feed URL. Type
        // "list" maps to TableHandler here, whereas RSSList in the XML gave an RssHandler.
        structure.parseJson("{\"items\":[{\"title\":\"Sermons\",\"actions\":[{\"type\":\"list\",\"url\":\"http://h/s.json\"}]},"
                + "{\"title\":\"Listen\",\"actions\":[{\"type\":\"audio\",\"url\":\"http://h/p.xml\"}]}]}");

        assertEquals(2, structure.navigationItems.size());
        assertEquals("Sermons", structure.navigationItems.get(0).title);
        NavigationHandler list = structure.navigationItems.get(0).getNavigationHandler();
        assertSame(TableHandler.class, list.getClass());
        assertEquals("http://h/s.json", list.feedUri.toString());
        assertSame(PlaylistHandler.class, structure.navigationItems.get(1).getNavigationHandler().getClass());
    }
}
