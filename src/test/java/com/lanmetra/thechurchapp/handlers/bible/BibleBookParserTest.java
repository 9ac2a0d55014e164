/*
 * Feeds JSON strings to BibleBookParser and BibleChapterParser and checks which entries are kept.
 * Both parsers accept whitespace around the top-level object. They return an empty list when the
 * object lacks the expected array, and null for input that is not a JSON object.
 */
package com.lanmetra.thechurchapp.handlers.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The books and chapters lists of the picker.
 */
@RunWith(RobolectricTestRunner.class)
public class BibleBookParserTest {
    @Test
    public void books() {
        // Luke lacks number_of_chapters and "John" is a bare string, so only Mark and the John
        // object remain.
        List<BibleBook> books = new BibleBookParser().parse(" {\"books\":["
                + "{\"dam_id\":\"ENGESVN2ET\",\"book_id\":\"Mark\",\"book_name\":\"Mark\",\"book_order\":41,\"number_of_chapters\":\"16\"},"
                + "{\"dam_id\":\"ENGESVN2ET\",\"book_id\":\"Luke\",\"book_name\":\"Luke\",\"book_order\":\"42\"},"
                + "\"John\","
                + "{\"dam_id\":\"ENGESVN2ET\",\"book_id\":\"John\",\"book_name\":\"John\",\"book_order\":\"43\",\"number_of_chapters\":\"21\"}]} ");
        // An entry missing a field, or not an object, is left out.
        assertEquals(2, books.size());
        assertEquals("Mark", books.get(0).bookId);
        // book_order was the number 41 in the input but comes back as the string "41".
        assertEquals("41", books.get(0).bookOrder);
        assertEquals("John", books.get(1).bookName);
        assertEquals("21", books.get(1).numberOfChapters);

        // An object without "books" gives an empty list, not null.
        assertTrue(new BibleBookParser().parse("{\"chapters\":[]}").isEmpty());
        assertNull(new BibleBookParser().parse("[{\"book_id\":\"Mark\"}]"));
        // Truncated JSON gives null, as does a top-level array at 227.
        assertNull(new BibleBookParser().parse("{\"books\":"));
    }

    @Test
    public void chapters() {
        List<BibleChapter> chapters = new BibleChapterParser().parse("{\"chapters\":["
                + "{\"chapter_id\":\"1\",\"chapter_name\":\"1\",\"default\":\"true\"},"
                + "{\"chapter_id\":\"2\",\"chapter_name\":\"2\"},"
                + "{\"chapter_id\":3,\"chapter_name\":\"3\",\"default\":false}]}");
        // The second chapter lacks "default" and is dropped; the third keeps its numeric
        // chapter_id and boolean default, both read back as strings.
        assertEquals(2, chapters.size());
        assertEquals("1", chapters.get(0).chapterId);
        assertEquals("true", chapters.get(0).isDefault);
        assertEquals("3", chapters.get(1).chapterId);

        assertTrue(new BibleChapterParser().parse("{}").isEmpty());
        // Text that is not JSON gives null, while an empty object at 242 gives an empty list.
        assertNull(new BibleChapterParser().parse("chapters"));
    }
}
