package com.lanmetra.thechurchapp.handlers.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The page's fcbhbible: links in the shapes the jobs meet besides the usual ones.
 */
@RunWith(RobolectricTestRunner.class)
public class BibleHandlerTest {
    @Test
    public void playlistLinks() {
        BibleHandler handler = new BibleHandler();
        // Without parameters.
        handler.UpdateFromUrl("fcbhbible:playlist:ENG:KJV:Luke:Chapter 5");
        assertEquals("ENG", handler.language);
        assertEquals("KJV", handler.version);
        assertEquals("Luke", handler.book);
        assertEquals("5", handler.chapter);
        assertNull(handler.parameters);

        handler.UpdateFromUrl("fcbhbible:playlist:SPN:RVR:Mark:2:PARAMETERS=bitrate=64");
        assertEquals("2", handler.chapter);
        assertEquals("bitrate=64", handler.parameters);

        // Too short: nothing changes.
        handler.UpdateFromUrl("fcbhbible:playlist:ENG:ESV");
        assertEquals("SPN", handler.language);
        assertEquals("Mark", handler.book);

        // A later link without parameters has none of the earlier link's.
        handler.UpdateFromUrl("fcbhbible:playlist:ENG:KJV:Luke:5");
        assertNull(handler.parameters);
    }

    @Test
    public void chapterLinks() {
        BibleHandler handler = new BibleHandler();
        assertEquals("Bible", handler.getDisplayName());

        handler.UpdateFromChapter("fcbhbible:newchapter:1%20John:v4");
        assertEquals("1 John 4", handler.getDisplayName());

        // No digits: the chapter stays. Too short: nothing changes.
        handler.UpdateFromChapter("fcbhbible:newchapter:2%20John:end");
        assertEquals("2 John 4", handler.getDisplayName());
        handler.UpdateFromChapter("fcbhbible:newchapter:Jude");
        assertEquals("2 John 4", handler.getDisplayName());
    }
}
