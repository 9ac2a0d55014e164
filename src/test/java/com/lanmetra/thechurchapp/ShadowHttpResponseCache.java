/*
 * Keeps a single static map from URI to stored headers and body, shared by every HttpResponseCache
 * instance, so entries outlive a reinstall and are cleared only by Robolectric's reset between
 * tests. install makes a new shadowed instance the JVM-wide default ResponseCache, and
 * getInstalled reads it back from there. The JVM's connection calls put when a response arrives.
 * The entry appears only when the body stream handed back is closed without an abort. get serves
 * that entry to two kinds of caller, told apart by the call stack, and applies stricter rules for
 * a live connection.
 */
package com.lanmetra.thechurchapp;

import android.net.http.HttpResponseCache;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.HttpURLConnection;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plays the part of Android's HTTP stack around the HttpResponseCache the app installs:
 * Robolectric's own stand-in stores nothing, and the JVM's HttpURLConnection serves whatever the
 * installed ResponseCache hands it, without HTTP's rules. This one keeps complete 200 GET responses
 * in memory. A direct lookup (CacheManager) gets any stored response, as Android's cache gives it;
 * a connection gets it only while it is fresh (max-age) and the request asks for no revalidation,
 * marked "X-Android-Response-Source: CACHE 200" as Android's connection marks it.
 * Tests that need the cache name it in @Config(shadows = ...).
 */
@Implements(HttpResponseCache.class)
public class ShadowHttpResponseCache {
    /** Header names compare without case, as Android's; the status line sits under null. */
    private static final Comparator<String> FIELDS = (a, b) -> a == null ? (b == null ? 0 : -1)
            : b == null ? 1 : String.CASE_INSENSITIVE_ORDER.compare(a, b);
    /**
     * The digits of the first max-age=N are seconds.
     */
    private static final Pattern MAX_AGE = Pattern.compile("max-age=(\\d+)");
    /**
     * Keyed by the exact URI, so each URI holds one entry and a later put replaces an earlier one.
     */
    private static final Map<URI, Entry> entries = new ConcurrentHashMap<>();
    /**
     * Counts flush() calls only; nothing is written anywhere.
     */
    private static int flushCount;

    private static class Entry {
        final Map<String, List<String>> headers;
        final byte[] body;
        /**
         * Set when the Entry is built, which happens when the body stream closes, so freshness
         * counts from then.
         */
        final long storedAt = System.currentTimeMillis();

        Entry(Map<String, List<String>> headers, byte[] body) {
            this.headers = headers;
            this.body = body;
        }

        /**
         * Reads max-age from the stored Cache-Control values; with no such header String.valueOf
         * gives "null", nothing matches, and the entry is stale. Example: with max-age=60, an
         * entry stored 59 999 ms ago is fresh, and one stored 60 000 ms ago is not.
         */
        boolean isFresh() {
            Matcher matcher = MAX_AGE.matcher(String.valueOf(headers.get("Cache-Control")));
            return matcher.find() && System.currentTimeMillis() - storedAt < Long.parseLong(matcher.group(1)) * 1000;
        }
    }

    /**
     * Robolectric calls this between tests, so no test sees another's cached responses or flush
     * count.
     */
    @Resetter
    public static void reset() {
        entries.clear();
        flushCount = 0;
    }

    /** How often the app wrote the cache out. */
    public static int flushCount() {
        return flushCount;
    }

    @Implementation
    protected static HttpResponseCache install(File directory, long maxSize) {
        // A bare instance with no disk behind it; directory and maxSize are ignored.
        HttpResponseCache cache = Shadow.newInstanceOf(HttpResponseCache.class);
        // Setting the JVM default is what makes HttpURLConnection consult this cache.
        ResponseCache.setDefault(cache);
        return cache;
    }

    @Implementation
    protected static HttpResponseCache getInstalled() {
        ResponseCache cache = ResponseCache.getDefault();
        // Null when nothing was installed or when some other ResponseCache is the default.
        return cache instanceof HttpResponseCache ? (HttpResponseCache) cache : null;
    }

    @Implementation
    protected long size() {
        // Counts body bytes only; headers add nothing to the size.
        long size = 0;
        for (Entry entry : entries.values()) {
            size += entry.body.length;
        }
        return size;
    }

    @Implementation
    protected void flush() {
        flushCount++;
    }

    @Implementation
    protected CacheResponse get(URI uri, String method, Map<String, List<String>> requestHeaders) {
        // Only GET can hit; any other method, or an unknown URI, misses.
        final Entry entry = "GET".equals(method) ? entries.get(uri) : null;
        if (entry == null) {
            return null;
        }
        // A copy, so the marker header added below never lands in the stored entry.
        final Map<String, List<String>> headers = copy(entry.headers);
        // For the app's own lookup, the entry comes back whatever its age; only a connection goes
        // through the checks below.
        if (fromConnection()) {
            Map<String, List<String>> request = copy(requestHeaders);
            String control = String.valueOf(request.get("Cache-Control"));
            // A connection misses when the entry is stale, when the request's Cache-Control holds
            // max-age=0 or no-cache, or when the request carries If-None-Match; the lookups ignore
            // case because copy builds the map with FIELDS.
            if (!entry.isFresh() || control.contains("max-age=0") || control.contains("no-cache")
                    || request.containsKey("If-None-Match")) {
                return null;
            }
            headers.put("X-Android-Response-Source", Collections.singletonList("CACHE 200"));
        }
        return new CacheResponse() {
            @Override
            public Map<String, List<String>> getHeaders() {
                return headers;
            }

            @Override
            public InputStream getBody() {
                // A new stream on each call, so the body can be read more than once.
                return new ByteArrayInputStream(entry.body);
            }
        };
    }

    @Implementation
    protected CacheRequest put(final URI uri, URLConnection connection) throws java.io.IOException {
        // Stores only GET responses whose status line, header field 0, contains " 200". For
        // example "HTTP/1.1 200 OK" is kept and "HTTP/1.1 304 Not Modified" is not. Returning null
        // tells the connection not to cache the response.
        if (!(connection instanceof HttpURLConnection) || !"GET".equals(((HttpURLConnection) connection).getRequestMethod())
                || !String.valueOf(connection.getHeaderField(0)).contains(" 200")) {
            return null;
        }
        // Headers are copied at response time; the body is gathered as the connection writes it.
        final Map<String, List<String>> headers = copy(connection.getHeaderFields());
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        return new CacheRequest() {
            private boolean aborted;

            @Override
            public OutputStream getBody() {
                return new OutputStream() {
                    @Override
                    public void write(int b) {
                        body.write(b);
                    }

                    @Override
                    public void write(byte[] b, int off, int len) {
                        body.write(b, off, len);
                    }

                    @Override
                    public void close() {
                        // Closing commits the bytes written so far, unless abort() was called
                        // first, in which case no entry is made.
                        if (!aborted) {
                            entries.put(uri, new Entry(headers, body.toByteArray()));
                        }
                    }
                };
            }

            @Override
            public void abort() {
                aborted = true;
            }
        };
    }

    private static Map<String, List<String>> copy(Map<String, List<String>> headers) {
        // A TreeMap ordered by FIELDS gives case-insensitive lookups and accepts the null key of
        // the status line, which natural ordering would reject.
        Map<String, List<String>> copy = new TreeMap<>(FIELDS);
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            copy.put(header.getKey(), new ArrayList<>(header.getValue()));
        }
        return copy;
    }

    /** The JVM's HttpURLConnection asking, rather than the app itself. */
    private static boolean fromConnection() {
        // True when any frame comes from the JDK's built-in http protocol package, that is, when
        // HttpURLConnection's implementation is on the call stack.
        for (StackTraceElement element : new Throwable().getStackTrace()) {
            if (element.getClassName().startsWith("sun.net.www.protocol.http.")) {
                return true;
            }
        }
        return false;
    }
}
