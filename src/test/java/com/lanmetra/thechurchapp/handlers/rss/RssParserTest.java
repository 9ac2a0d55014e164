/*
 * Feeds XML strings to RssParser and checks what it put into an RssHandler: a channel title and a
 * list of FeedItem entries. The inputs are RSS 2.0 with content and Dublin Core namespaces, Atom
 * entries with several links, an Atom summary with a link that has no rel, and broken or non-feed
 * text. utc builds the expected epoch milliseconds in UTC, so the date checks do not depend on the
 * machine's zone.
 */
package com.lanmetra.thechurchapp.handlers.rss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.SAXException;

import java.util.Calendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class RssParserTest {
    private static long utc(int year, int month, int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // clear() zeroes the seconds and milliseconds, so a time given as 17:30 means exactly
        // 17:30:00.000. The month argument is 1-based and is lowered by one for Calendar.
        calendar.clear();
        calendar.set(year, month - 1, day, hour, minute);
        return calendar.getTimeInMillis();
    }

    @Test
    public void rssItemsTakeTheirFieldsAndTheChannelTitle() throws Exception {
        RssHandler handler = new RssHandler();
        new RssParser().parse("<?xml version=\"1.0\"?>\n"
                + "<rss version=\"2.0\" xmlns:content=\"http://purl.org/rss/1.0/modules/content/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\">"
                + "<channel><title> Parish notes </title>"
                + "<item><title> Advent choir </title><link>http://localhost/choir</link>"
                + "<description>&lt;b&gt;Rehearsal&lt;/b&gt;\n\n  on   Thursday</description>"
                + "<content:encoded><![CDATA[<p>Full text</p>]]></content:encoded>"
                + "<dc:creator>Ana Ruiz</dc:creator><pubDate>Tue, 08 Dec 2026 18:30:00 +0100</pubDate></item>"
                + "<item><title>No link</title><description>Plain</description></item>"
                + "</channel></rss>", handler);

        // The channel title keeps its spaces, while the item title below is trimmed.
        assertEquals(" Parish notes ", handler.title);
        assertEquals(2, handler.messages.size());
        FeedItem choir = handler.messages.get(0);
        assertEquals("Advent choir", choir.getTitle());
        assertEquals("http://localhost/choir", choir.getLinkString());
        // The escaped tags in the description are decoded and stripped, and runs of whitespace
        // collapse to one space.
        assertEquals("Rehearsal on Thursday", choir.getSummary());
        // When an item has content:encoded, that markup is its best content.
        assertEquals("<p>Full text</p>", choir.getBestContent());
        assertEquals("Ana Ruiz", choir.getAuthor());
        // The +0100 offset makes 18:30 local time equal to 17:30 UTC.
        assertEquals(utc(2026, 12, 8, 17, 30), choir.getDate().getTime());
        // The item lacks a link, content, author and date: none comes from the item before.
        FeedItem plain = handler.messages.get(1);
        assertNull(plain.getLink());
        // With no encoded content, the best content falls back to the description. A missing
        // author gives an empty string and a missing date gives null.
        assertEquals("Plain", plain.getBestContent());
        assertEquals("", plain.getAuthor());
        assertNull(plain.getDate());
    }

    @Test
    public void atomEntriesTakeTheAlternateLinkAndTheirDates() throws Exception {
        RssHandler handler = new RssHandler();
        new RssParser().parse("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<feed xmlns=\"http://www.w3.org/2005/Atom\"><title>Atom notes</title>"
                + "<entry><title>Retreat</title><link rel=\"self\" href=\"http://localhost/self\"/>"
                + "<link rel=\"alternate\" href=\"http://localhost/retreat\"/>"
                + "<content type=\"html\">&lt;p&gt;Sign up by Friday&lt;/p&gt;</content>"
                + "<author><name>Ben Cole</name></author><published>2026-12-10T08:00:00Z</published></entry>"
                + "<entry><title>Carols</title><link rel=\"alternate\" href=\"http://localhost/carols\"/>"
                + "<content>Sing along</content><published>2026-12-11T09:15:00+01:00</published></entry>"
                + "</feed>", handler);

        // An Atom feed's title is not kept as the handler's title, which stays null.
        assertNull(handler.title);
        assertEquals(2, handler.messages.size());
        FeedItem retreat = handler.messages.get(0);
        assertEquals("Retreat", retreat.getTitle());
        // The self link comes first in the entry, yet the alternate link is the one taken.
        assertEquals("http://localhost/retreat", retreat.getLinkString());
        // Summary text from Atom content is compared after trimming.
        assertEquals("Sign up by Friday", retreat.getSummary().trim());
        assertEquals("Ben Cole", retreat.getAuthor());
        assertEquals(utc(2026, 12, 10, 8, 0), retreat.getDate().getTime());
        FeedItem carols = handler.messages.get(1);
        assertEquals("http://localhost/carols", carols.getLinkString());
        assertEquals("", carols.getAuthor());
        // The +01:00 offset makes 09:15 local time equal to 08:15 UTC.
        assertEquals(utc(2026, 12, 11, 8, 15), carols.getDate().getTime());
    }

    @Test
    public void atomSummaryAndALinkWithoutRel() throws Exception {
        RssHandler handler = new RssHandler();
        new RssParser().parse("<feed xmlns=\"http://www.w3.org/2005/Atom\"><entry><title>Picnic</title>"
                + "<link href=\"http://localhost/picnic\"/><summary>Bring a dish</summary></entry></feed>", handler);

        // A link without rel is the alternate one; the summary is the entry's text.
        FeedItem picnic = handler.messages.get(0);
        assertEquals("http://localhost/picnic", picnic.getLinkString());
        assertEquals("Bring a dish", picnic.getSummary());
    }

    @Test
    public void brokenOrUnknownText() throws Exception {
        RssHandler handler = new RssHandler();
        RssParser parser = new RssParser();
        try {
            // A truncated feed must throw SAXException. fail runs only if parse returns normally.
            parser.parse("<rss><channel><title>Notes</title><item><title>First</title></item><item><title>Sec", handler);
            fail("a broken feed parsed");
        } catch (SAXException expected) {
        }

        // The same handler is reused. HTML is well-formed XML but holds no feed elements, so it
        // parses without error and adds no items.
        parser.parse("<html><body>Not a feed</body></html>", handler);
        assertTrue(handler.messages.isEmpty());
    }
}
