/*
 * Checks the downloader that ServiceLocator.createDownloader returns against a local
 * MockWebServer, covering which DownloadCallback methods fire for success, error statuses,
 * redirects, request bodies, dropped connections and 304 answers. Each test queues responses on
 * the server and calls the four-argument download helper. That helper starts a download, waits
 * through AppHost until a recording callback has run, idles the main looper once more and returns
 * the first response's headers. Every event is recorded as a string on the main thread, so tests
 * compare whole event lists and then read what the server received with takeRequest, in arrival
 * order.
 */
package com.lanmetra.util.http;

import static org.junit.Assert.assertEquals;

import android.os.Looper;

import com.lanmetra.thechurchapp.AppHost;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ServiceLocator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

@RunWith(RobolectricTestRunner.class)
public class AsyncHttpDownloaderTest {
    /**
     * Created and started before each test and shut down after it, so queued responses and
     * recorded requests never carry over between tests.
     */
    private MockWebServer server;
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        server.start();
        // Built with the server's root URL; the tests use this host only for its waitFor polling.
        host = new AppHost(server.url("/").toString());
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void deliversStatusBodyAndHeadersOnTheMainThreadWithTheAppHeadersSent() throws Exception {
        // The first request below passes no headers of its own, so it must carry this guest token
        // as "Bearer guest-1".
        ApplicationInstance.getRootInstance().sessionConstants.setGuestToken("guest-1");
        server.enqueue(new MockResponse().setBody("hello").setHeader("X-Served-By", "mock"));
        server.enqueue(new MockResponse().setResponseCode(404).setBody("missing"));

        // A 200 produces two callbacks merged into one event: onResponse records the status, the
        // body and X-Served-By, and onTextReceived appends ", text hello" to that same entry.
        assertEquals(Collections.singletonList("response 200 hello X-Served-By=mock, text hello"), download(server.url("/a").toString(), null));
        RecordedRequest sent = server.takeRequest();
        assertEquals("GET", sent.getMethod());
        // Besides the method, the version, device OS and Authorization headers the downloader adds
        // are checked as the server received them.
        assertEquals("3.10.0", sent.getHeader("sap-app-version"));
        assertEquals("Android", sent.getHeader("sap-device-os"));
        assertEquals("Bearer guest-1", sent.getHeader("Authorization"));

        // An error status has its body in onResponse and no onTextReceived; a caller's own
        // Authorization header is sent instead of the guest token.
        List<HttpHeader> headers = Collections.singletonList(new HttpHeader("Authorization", "Bearer user-2"));
        // The 404 gives a single event with no text suffix, and because the response has no
        // X-Served-By header, header() adds nothing after the body.
        assertEquals(Collections.singletonList("response 404 missing"), download(server.url("/b").toString(), headers));
        assertEquals("Bearer user-2", server.takeRequest().getHeader("Authorization"));
    }

    @Test
    public void redirectsAreFollowedUnlessTurnedOff() throws Exception {
        String target = server.url("/target").toString();
        // Three responses in order: the first call consumes the 302 and the 200 it leads to, and
        // the second call only gets the last 302.
        server.enqueue(new MockResponse().setResponseCode(302).setHeader("Location", target));
        server.enqueue(new MockResponse().setBody("arrived"));
        server.enqueue(new MockResponse().setResponseCode(302).setHeader("Location", target));

        // Default options are passed here to show that following redirects is on unless turned
        // off.
        assertEquals(Collections.singletonList("response 200 arrived, text arrived"), download(server.url("/short").toString(), null, new HttpConnectionOptions()));

        HttpConnectionOptions noRedirects = new HttpConnectionOptions();
        noRedirects.follow3xxRedirects = false;
        List<String> events = new ArrayList<>();
        Map<String, String> headers = download(server.url("/short").toString(), null, noRedirects, events);
        // With following off, the 302 itself reaches onResponse with an empty body, hence the
        // trailing space.
        assertEquals(Collections.singletonList("response 302 "), events);
        assertEquals(target, headers.get("Location"));
        // Two requests for the followed redirect plus one for the unfollowed one make three.
        assertEquals(3, server.getRequestCount());
    }

    @Test
    public void sendsTheMethodBodyAndContentType() throws Exception {
        // The 201 has no body, so its event is "response 201 "; the plain second response serves
        // the PATCH call, whose events are not checked.
        server.enqueue(new MockResponse().setResponseCode(201));
        server.enqueue(new MockResponse());

        HttpConnectionOptions post = new HttpConnectionOptions();
        post.method = "POST";
        post.contentType = "application/json";
        post.body = "{\"a\":1}".getBytes(Charset.forName("UTF-8"));
        assertEquals(Collections.singletonList("response 201 "), download(server.url("/post").toString(), null, post));
        RecordedRequest sent = server.takeRequest();
        assertEquals("POST", sent.getMethod());
        assertEquals("application/json", sent.getHeader("Content-Type"));
        assertEquals("{\"a\":1}", sent.getBody().readUtf8());

        // The JDK's HttpURLConnection knows no PATCH: it goes as a POST that names it.
        HttpConnectionOptions patch = new HttpConnectionOptions();
        patch.method = "PATCH";
        patch.contentType = "text/plain";
        patch.body = "b=2".getBytes(Charset.forName("UTF-8"));
        download(server.url("/patch").toString(), null, patch);
        sent = server.takeRequest();
        assertEquals("POST", sent.getMethod());
        assertEquals("PATCH", sent.getHeader("X-HTTP-Method-Override"));
        assertEquals("text/plain", sent.getHeader("Content-Type"));
        assertEquals("b=2", sent.getBody().readUtf8());
    }

    @Test
    public void aDroppedConnectionFailsAndA304IsNotModified() throws Exception {
        // Every attempt at /gone (the downloader's retry and the JDK's own) is dropped.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Answering by path means every attempt at /gone, however many retries are made,
                // is dropped, while any other path gets a 304 with an ETag.
                return request.getPath().equals("/gone")
                        ? new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
                        : new MockResponse().setResponseCode(304).setHeader("ETag", "\"v1\"");
            }
        });

        List<String> events = download(server.url("/gone").toString(), null);
        assertEquals(1, events.size());
        // The exception's text can vary, so only the "failure " prefix is checked, with the whole
        // list as the assertion message.
        assertEquals(events.toString(), true, events.get(0).startsWith("failure "));

        // onNotModified gets null data here, so string concatenation prints "null" before the
        // ETag.
        assertEquals(Collections.singletonList("not modified null ETag=\"v1\""), download(server.url("/same").toString(), null));
    }

    private List<String> download(String url, List<HttpHeader> headers) throws Exception {
        // Null options leave the downloader to its defaults.
        return download(url, headers, null);
    }

    private List<String> download(String url, List<HttpHeader> headers, HttpConnectionOptions options) throws Exception {
        List<String> events = new ArrayList<>();
        download(url, headers, options, events);
        return events;
    }

    /**
     * Downloads as the app does and records the callbacks (each on the main thread) until the last
     * one for the request has come; returns the response headers.
     */
    private Map<String, String> download(String url, List<HttpHeader> headers, HttpConnectionOptions options, final List<String> events) throws Exception {
        // Filled only by onResponse; a failure or a 304 leaves it empty, and the helper then
        // returns null.
        final List<Map<String, String>> received = new ArrayList<>();
        // A one-element array, because locals used by the anonymous callback and the waitFor
        // lambda must be effectively final, yet the flag has to change.
        final boolean[] done = { false };
        DownloadCallback callback = new DownloadCallback() {
            @Override
            public void onResponse(byte[] data, int statusCode, Map<String, String> responseHeaders, boolean fromCache) {
                record("response " + statusCode + " " + (data != null ? new String(data, Charset.forName("UTF-8")) : "null")
                        + header(responseHeaders, "X-Served-By"));
                received.add(responseHeaders);
            }

            @Override
            public void onTextReceived(String text) {
                // Edits the last entry instead of adding one, so it relies on onResponse having
                // recorded an entry first.
                int last = events.size() - 1;
                events.set(last, events.get(last) + ", text " + text);
            }

            @Override
            public void onFailure(Exception e) {
                record("failure " + e);
            }

            @Override
            public void onNotModified(byte[] data, Map<String, String> responseHeaders) {
                record("not modified " + data + header(responseHeaders, "ETag"));
            }

            private void record(String event) {
                // Fails the download if any recording callback runs off the main looper.
                assertEquals(Looper.getMainLooper(), Looper.myLooper());
                events.add(event);
                // Only record sets the flag, so the wait ends on the first onResponse, onFailure
                // or onNotModified, never on onTextReceived.
                done[0] = true;
            }
        };
        ServiceLocator.createDownloader(callback).download(url, headers, options);
        host.waitFor(() -> done[0]);
        // onTextReceived follows onResponse in the same main-thread task.
        AppHost.idle();
        return received.isEmpty() ? null : received.get(0);
    }

    private static String header(Map<String, String> headers, String name) {
        // Gives " name=value" with a leading space, ready to append to an event, or an empty
        // string when the map or that header is absent.
        return headers != null && headers.get(name) != null ? " " + name + "=" + headers.get(name) : "";
    }
}
