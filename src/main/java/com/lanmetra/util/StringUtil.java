/*
 * Null-tolerant checks and conversions for strings, URIs, collections, dates and Gson objects. The
 * parse methods trim through clean first, so null, empty and blank input yield null (or 0) without
 * logging. Only non-blank text that fails to parse is logged, under the caller's tag. parseDate
 * rewrites the trailing offset and then tries a fixed list of patterns. getTimeZoneOffset reads
 * that same offset separately, as milliseconds.
 */
package com.lanmetra.util;

import android.net.Uri;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Null-safe string helpers. The tag of the parse methods is the log tag; a value that cannot be
 * parsed gives null (or 0) and is logged.
 */
public final class StringUtil {

    // Date forms the feeds use, with and without time and offset
    private static final String[] DATE_PATTERNS = {
            "yyyy-MM-dd'T'HH:mm:ssZ",
            "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd",
            "MM/dd/yyyy"
    };

    // A trailing offset such as "Z", "-07:00" or "+0100"
    private static final Pattern OFFSET_PATTERN = Pattern.compile("(Z|([+-])(\\d{2}):?(\\d{2}))$");

    private StringUtil() {
    }

    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    public static boolean isNotEmpty(Uri uri) {
        // Uri.EMPTY and any Uri whose string form is empty both count as empty.
        return uri != null && !Uri.EMPTY.equals(uri) && uri.toString().length() > 0;
    }

    public static boolean isNotEmpty(Collection<?> collection) {
        return hasItems(collection);
    }

    /**
     * False for null, empty and whitespace-only text.
     */
    public static boolean hasText(String value) {
        // Trimming first means "  " counts as no text while isEmpty treats it as text.
        return value != null && value.trim().length() > 0;
    }

    public static boolean hasItems(Collection<?> collection) {
        return collection != null && !collection.isEmpty();
    }

    public static boolean isXml(String value) {
        // Only the first non-blank character is checked, so "<not xml" also passes.
        return value != null && value.trim().startsWith("<");
    }

    public static int hashCodeOf(String value) {
        return value != null ? value.hashCode() : 0;
    }

    /**
     * Trimmed text, or null when there is none.
     */
    public static String clean(String tag, String value) {
        if (value == null) return null;
        String trimmed = value.trim();
        return trimmed.length() > 0 ? trimmed : null;
    }

    public static Uri toUri(String tag, String value) {
        String text = clean(tag, value);
        if (text == null) return null;
        try {
            return Uri.parse(text);
        } catch (Exception e) {
            Log.w(tag, "Invalid uri: " + text);
            return null;
        }
    }

    public static URL parseUrl(String tag, String value) {
        String text = clean(tag, value);
        if (text == null) return null;
        try {
            // The URL constructor needs a known protocol, so "example.com/path" without a scheme
            // fails and gives null.
            return new URL(text);
        } catch (MalformedURLException e) {
            Log.w(tag, "Invalid url: " + text);
            return null;
        }
    }

    public static int toInt(String tag, String value) {
        String text = clean(tag, value);
        if (text == null) return 0;
        try {
            // Decimals, grouping commas and values outside the int range all throw here and come
            // back as 0.
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            Log.w(tag, "Invalid number: " + text);
            return 0;
        }
    }

    public static Date parseDate(String tag, String value) {
        String text = clean(tag, value);
        if (text == null) return null;
        // "Z" and "+hh:mm" offsets become the "+hhmm" form SimpleDateFormat reads
        String normalized = text.replaceAll("Z$", "+0000").replaceAll("([+-]\\d{2}):(\\d{2})$", "$1$2");
        // The first pattern that parses wins, so the order matters: parse accepts a matching
        // prefix, and "yyyy-MM-dd" placed earlier would take the date part of a full timestamp and
        // drop its time.
        for (String pattern : DATE_PATTERNS) {
            // A new formatter per attempt, because SimpleDateFormat keeps mutable state; with
            // leniency off, a value such as month 13 is rejected instead of rolled over.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            try {
                return format.parse(normalized);
            } catch (ParseException ignored) {
            }
        }
        Log.w(tag, "Invalid date: " + text);
        return null;
    }

    /**
     * The offset from UTC, in milliseconds, at the end of a date string; 0 when it has none.
     */
    public static int getTimeZoneOffset(String dateStr) {
        if (dateStr == null) return 0;
        Matcher m = OFFSET_PATTERN.matcher(dateStr.trim());
        // A bare "Z" matches but has no sign group, so it gives 0 just like a string without an
        // offset.
        if (!m.find() || m.group(2) == null) return 0;
        // For "+05:30" this is (5 * 60 + 30) * 60 * 1000 = 19,800,000; "-0700" gives -25,200,000.
        int ms = (Integer.parseInt(m.group(3)) * 60 + Integer.parseInt(m.group(4))) * 60 * 1000;
        return "-".equals(m.group(2)) ? -ms : ms;
    }

    public static String getString(JsonObject object, String key) {
        if (object == null || key == null) return null;
        JsonElement element = object.get(key);
        // Objects, arrays and JSON null are not primitives and give null; numbers and booleans
        // come back in their string form.
        return element != null && element.isJsonPrimitive() ? element.getAsString() : null;
    }
}
