/*
 * Runs one HTTP request per download call on a shared daemon thread pool and hands the outcome to
 * a DownloadCallback on the main thread. download passes the work to fetch, which calls request up
 * to twice on IOException. When every attempt fails, fetch serves the CacheManager copy or reports
 * onFailure. request builds the headers, sends the body, reads the status and headers, and records
 * the final URL and any redirect. It then posts onNotModified for a 304 and deliver for any other
 * status. Each posted result also updates NetworkStateMonitor's internet-validated flag.
 */
package com.lanmetra.util.http;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.util.CacheManager;
import com.lanmetra.util.NetworkStateMonitor;
import com.lanmetra.util.ResponseUtils;
import com.lanmetra.util.network.NetworkUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Makes one HTTP request with HttpURLConnection on a background thread and reports the outcome
 * to its DownloadCallback on the main thread. Every request carries ResponseUtils' default
 * headers and the guest Authorization header (TheChurchApp.ensureAuthHeader).
 */
public class AsyncHttpDownloader {
    private static final String TAG = "AsyncHttpDownloader";
    private static final int TIMEOUT_MS = 30000;

    /**
     * Cached pool: threads are created on demand and reused, and they are daemons so they do not
     * keep the process alive.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, TAG);
            thread.setDaemon(true);
            return thread;
        }
    });

    private final DownloadCallback callback;
    /**
     * request writes this on a worker thread before posting its result, so a callback reading it
     * on the main thread sees the final URL of that request.
     */
    private volatile String resolvedUrl;

    public AsyncHttpDownloader(DownloadCallback callback) {
        this.callback = callback;
    }

    /**
     * The URL the last response came from, after any redirects followed.
     */
    public String getResolvedUrl() {
        return resolvedUrl;
    }

    public void download(String url) {
        download(url, null, null);
    }

    public void download(final String url, final List<HttpHeader> headers, HttpConnectionOptions options) {
        // Null options mean the defaults: GET, redirects followed, one retry, no cache.
        final HttpConnectionOptions o = options != null ? options : new HttpConnectionOptions();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                fetch(url, headers, o);
            }
        });
    }

    private void fetch(String url, List<HttpHeader> headers, HttpConnectionOptions o) {
        IOException error = null;
        // allowRetry gives two attempts in all. A success on either attempt returns at once and
        // never reaches the cache fallback below.
        int attempts = o.allowRetry ? 2 : 1;
        for (int i = 0; i < attempts; i++) {
            try {
                request(url, headers, o);
                return;
            } catch (IOException e) {
                Log.w(TAG, "Request failed: " + url, e);
                error = e;
            }
        }

        // Offline: a cacheable request gets the cached copy.
        final byte[] cached = o.useCache ? CacheManager.INSTANCE.getCachedData(url, o.method) : null;
        // Copied to a final local so the posted Runnable can capture it. After two failed attempts
        // it holds the second exception.
        final IOException failure = error;
        post(new Runnable() {
            @Override
            public void run() {
                // A failure says the internet is unreachable only while a network is up.
                if (NetworkUtil.isOnline()) {
                    NetworkStateMonitor.INSTANCE.setInternetValidated(false);
                }
                // With a cached copy the caller never sees the failure. It gets onResponse with
                // status 200 and fromCache true, then onTextReceived if the copy is not empty.
                if (cached != null) {
                    deliver(cached, HttpURLConnection.HTTP_OK, null, true);
                } else {
                    callback.onFailure(failure);
                }
            }
        });
    }

    private void request(String url, List<HttpHeader> headers, HttpConnectionOptions o) throws IOException {
        // Headers are added in order: defaults, then the caller's, then ensureAuthHeader.
        // setRequestProperty replaces an earlier value of the same name, so a later header with a
        // duplicate name wins.
        List<HttpHeader> all = new ArrayList<>(ResponseUtils.getDefaultHeaders());
        if (headers != null) {
            all.addAll(headers);
        }
        all = TheChurchApp.ensureAuthHeader(all);

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setInstanceFollowRedirects(o.follow3xxRedirects);
            // The platform HTTP cache is also enabled for a forced refresh, so the refreshed
            // answer gets stored.
            connection.setUseCaches(o.useCache || o.forceRefresh);
            try {
                connection.setRequestMethod(o.method);
            } catch (ProtocolException e) {
                // Some HttpURLConnection implementations know no PATCH.
                connection.setRequestMethod("POST");
                // The server learns the real method from the override header, while the request
                // goes out as POST.
                connection.setRequestProperty("X-HTTP-Method-Override", o.method);
            }
            for (HttpHeader header : all) {
                connection.setRequestProperty(header.getName(), header.getValue());
            }
            if (o.forceRefresh) {
                // max-age=0 makes the cache revalidate. With the stored ETag the server can answer
                // 304, which is handled below.
                connection.setRequestProperty("Cache-Control", "max-age=0");
                String etag = CacheManager.INSTANCE.getEtag(url, o.method);
                if (etag != null) {
                    connection.setRequestProperty("If-None-Match", etag);
                }
            }
            if (o.body != null) {
                // Output must be enabled before getOutputStream. Opening that stream sends the
                // request headers, so every property is set before this point.
                connection.setDoOutput(true);
                if (o.contentType != null) {
                    connection.setRequestProperty("Content-Type", o.contentType);
                }
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(o.body);
                } finally {
                    out.close();
                }
            }

            // getResponseCode connects if needed and blocks until the status line arrives, bounded
            // by the read timeout.
            final int status = connection.getResponseCode();
            // Lookups ignore case, so "etag" and "ETag" reach the same entry. Only the first value
            // of a multi-valued header is kept, and the status line's null key is skipped.
            final Map<String, String> responseHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null && !entry.getValue().isEmpty()) {
                    responseHeaders.put(entry.getKey(), entry.getValue().get(0));
                }
            }

            // After followed redirects getURL gives the final address; otherwise it matches the
            // requested URL.
            resolvedUrl = connection.getURL().toString();
            if (o.follow3xxRedirects && !url.equals(resolvedUrl)) {
                // A redirect is recorded only when one was actually followed.
                CacheManager.INSTANCE.putRedirect(url, resolvedUrl);
            }

            if (status == HttpURLConnection.HTTP_NOT_MODIFIED) {
                // Read on the worker thread. It may be null when nothing is cached, and
                // onNotModified receives that null.
                final byte[] cached = CacheManager.INSTANCE.getCachedData(url, o.method);
                post(new Runnable() {
                    @Override
                    public void run() {
                        NetworkStateMonitor.INSTANCE.setInternetValidated(true);
                        callback.onNotModified(cached, responseHeaders);
                    }
                });
                return;
            }

            // Statuses of 400 and up carry their body on the error stream. Either stream may be
            // null, and then data is null.
            final byte[] data = readBody(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
            // Android's HttpURLConnection names the source of a response: "CACHE 200", "NETWORK 200", ...
            String source = connection.getHeaderField("X-Android-Response-Source");
            // Example: "CACHE 200" gives fromCache true, while "NETWORK 200" or a missing header
            // gives false.
            final boolean fromCache = source != null && source.startsWith("CACHE");
            post(new Runnable() {
                @Override
                public void run() {
                    NetworkStateMonitor.INSTANCE.setInternetValidated(true);
                    deliver(data, status, responseHeaders, fromCache);
                }
            });
        } finally {
            // This runs right after posting, not after the callback. The posted Runnables hold
            // only copied data, never the connection.
            connection.disconnect();
        }
    }

    private void deliver(byte[] data, int status, Map<String, String> headers, boolean fromCache) {
        // onResponse is called for every status, errors included. onTextReceived follows only for
        // non-error responses with a non-empty body.
        callback.onResponse(data, status, headers, fromCache);
        if (!ResponseUtils.isError(status) && data != null && data.length > 0) {
            callback.onTextReceived(new String(data, Charset.forName("UTF-8")));
        }
    }

    private static byte[] readBody(InputStream in) throws IOException {
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Reads to end of stream in 8 KB chunks and keeps the whole body in memory.
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            // The stream is closed even when a read fails, and the IOException still propagates up
            // to fetch's retry loop.
            in.close();
        }
    }

    private static void post(Runnable runnable) {
        // Every callback and every NetworkStateMonitor update runs here on the main thread.
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
