/*
 * Tests BibleTranslationVersionParser on a translations object made of a languages array and a
 * versions map keyed by language code. The parser returns one BibleVersion for each complete
 * language, holding that language's complete translations. The helpers build a language record
 * with every field and a translation record with every field, so a test can drop one field to make
 * a record incomplete.
 */
package com.lanmetra.thechurchapp.handlers.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BibleTranslationVersionParserTest {
    /**
     * Builds a complete language record; name fills every name field, and code is the key that the
     * versions map uses.
     */
    private static String language(String code, String name) {
        return "{\"language_name\":\"" + name + "\",\"english_name\":\"" + name + "\",\"language_code\":\"" + code
                + "\",\"language_iso\":\"x\",\"language_iso_name\":\"" + name + "\"}";
    }

    /**
     * Builds a complete translation record; version fills version_code and the start of
     * volume_name.
     */
    private static String translation(String version, String name) {
        return "{\"dam_id\":\"D\",\"fcbh_id\":\"F\",\"volume_name\":\"" + version + " NT\",\"version_name\":\"" + name + "\",\"status\":\"live\",\"expiration\":\"0\","
                + "\"language_code\":\"ENG\",\"language_name\":\"English\",\"language_english\":\"English\",\"language_iso\":\"eng\","
                + "\"language_iso_name\":\"English\",\"version_code\":\"" + version + "\",\"version_english\":\"E\","
                + "\"collection_code\":\"NT\",\"collection_name\":\"NT\",\"updated_on\":\"2026\",\"right_to_left\":false,"
                + "\"sku\":\"S\",\"media\":\"text\",\"media_type\":\"Drama\",\"delivery\":[\"web\"]}";
    }

    @Test
    public void languagesWithTheirTranslations() {
        // The French language has only its code, and the KJV record loses its sku through the
        // replace, so both are incomplete.
        List<BibleVersion> versions = new BibleTranslationVersionParser().parse("{\"translations\":{\"languages\":["
                + language("ENG", "English") + "," + language("SPN", "Español") + ",{\"language_code\":\"FRN\"}],"
                + "\"versions\":{\"ENG\":[" + translation("ESV", "English Standard Version") + ","
                + translation("KJV", "King James Version").replace("\"sku\":\"S\",", "") + "]}}}");

        // A language missing a field is left out; one without versions heads an empty section;
        // a translation missing a field is left out.
        assertEquals(2, versions.size());
        assertEquals("English", versions.get(0).language.languageName);
        assertEquals(1, versions.get(0).translations.size());
        BibleTranslation esv = versions.get(0).translations.get(0);
        assertEquals("ESV", esv.versionCode);
        assertEquals("English Standard Version", esv.versionName);
        // right_to_left is the JSON boolean false but comes back as the string "false".
        assertEquals("false", esv.rightToLeft);
        assertEquals("SPN", versions.get(1).language.languageCode);
        // Spanish has no entry in the versions map, so its section is empty but kept.
        assertTrue(versions.get(1).translations.isEmpty());
    }

    @Test
    public void badInput() {
        BibleTranslationVersionParser parser = new BibleTranslationVersionParser();
        // Input that is not JSON gives null.
        assertNull(parser.parse("<translations/>"));
        // An object without "translations" gives an empty list rather than null.
        assertTrue(parser.parse("{\"languages\":[]}").isEmpty());
        // Without versions, every language heads an empty section.
        List<BibleVersion> noVersions = parser.parse("{\"translations\":{\"languages\":[" + language("ENG", "English") + "]}}");
        assertEquals(1, noVersions.size());
        assertTrue(noVersions.get(0).translations.isEmpty());
    }
}
