/*
 * Tests that BibleXmlParser fills a BibleHandler from a settings XML document that settings()
 * builds around a given chapter URL and version element. The first test checks every field and the
 * reload flag after a full document. The second checks the fallback book and chapter for a chapter
 * URL without the expected path. It also checks that leaving out the version element makes parse
 * throw and leaves the reload flag false.
 */
package com.lanmetra.thechurchapp.handlers.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BibleXmlParserTest {
    /**
     * The version argument is raw XML, so passing an empty string leaves the versiontoload element
     * out entirely. The organization id is padded with spaces, yet the first test expects the
     * number 42, so the parser must trim it before converting.
     */
    private static String settings(String chapterUrl, String version) {
        return "<data><organizationid> 42 </organizationid><organization>Ecclesia</organization>"
                + "<chaptertoload>" + chapterUrl + "</chaptertoload>"
                + "<languagetoload>ENG</languagetoload>" + version + "</data>";
    }

    @Test
    public void readsSettings() {
        BibleHandler handler = new BibleHandler();
        // The audio URL is spliced in by replacing the closing data tag, since settings() has no
        // slot for it.
        new BibleXmlParser().parse(settings("http://host/bible/read/John/3", "<versiontoload>ESV</versiontoload>")
                .replace("</data>", "<audiodisplayurl>http://host/a.xml</audiodisplayurl></data>"), handler);

        assertEquals(42, handler.organizationId);
        assertEquals("Ecclesia", handler.organization);
        // Book and chapter come from the chapter URL's path after bible/read, here "John" and "3".
        assertEquals("John", handler.book);
        assertEquals("3", handler.chapter);
        assertEquals("ENG", handler.language);
        assertEquals("ESV", handler.version);
        assertEquals("http://host/a.xml", handler.audioDisplayUrl);
        assertTrue(handler.shouldReloadBibleText);
    }

    @Test
    public void shortChapterUrlAndMissingSetting() {
        // A chapter URL without book and chapter segments opens Mark 1.
        BibleHandler handler = new BibleHandler();
        new BibleXmlParser().parse(settings("http://host/John/3", "<versiontoload>ESV</versiontoload>"), handler);
        assertEquals("Mark", handler.book);
        assertEquals("1", handler.chapter);

        // Every setting but the audio URL is required.
        BibleHandler incomplete = new BibleHandler();
        try {
            // The empty version argument removes versiontoload, a required setting.
            new BibleXmlParser().parse(settings("http://host/bible/read/John/3", ""), incomplete);
            fail();
        } catch (RuntimeException expected) {
        }
        // The reload flag stays false when parsing throws, so a failed parse leaves nothing marked
        // for reload.
        assertFalse(incomplete.shouldReloadBibleText);
    }
}
