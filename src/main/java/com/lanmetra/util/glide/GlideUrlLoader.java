/*
 * Loads CacheGlideUrl models into InputStreams for Glide by downloading them with
 * AsyncHttpDownloader. The factory creates a loader, and the loader pairs an ObjectKey of the URL
 * with a GlideUrlFetcher. The fetcher starts a download using the URL's cache options. Each
 * downloader callback ends in one Glide callback plus an optional RequestFinishedListener report.
 * Response bytes are wrapped in a stream that the fetcher holds until cleanup closes it.
 */
package com.lanmetra.util.glide;

import android.util.Log;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.signature.ObjectKey;
import com.lanmetra.util.AnalyticsTracker;
import com.lanmetra.util.http.AsyncHttpDownloader;
import com.lanmetra.util.http.DownloadCallback;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

public final class GlideUrlLoader implements ModelLoader<CacheGlideUrl, InputStream> {

    @Override
    public ModelLoader.LoadData<InputStream> buildLoadData(CacheGlideUrl glideUrl, int width, int height, Options options) {
        // The key is the URL model; GlideUrl equality includes headers, so the forced-refresh and
        // cacheable models for one address get different keys.
        return new ModelLoader.LoadData<InputStream>(new ObjectKey(glideUrl), new GlideUrlFetcher(glideUrl));
    }

    @Override
    public boolean handles(CacheGlideUrl cacheGlideUrl) {
        // Claims a model only when it allows cached data or forces a refresh. If both flags are
        // false, Glide moves on to other loaders registered for the model.
        return cacheGlideUrl.getCacheOptions().useCache || cacheGlideUrl.getCacheOptions().forceRefresh;
    }

    public static final class GlideUrlLoaderFactory implements ModelLoaderFactory<CacheGlideUrl, InputStream> {

        @Override
        public ModelLoader<CacheGlideUrl, InputStream> build(MultiModelLoaderFactory multiFactory) {
            return new GlideUrlLoader();
        }

        @Override
        public void teardown() {
            // Nothing to release.
        }
    }

    public static final class GlideUrlFetcher implements DataFetcher<InputStream> {
        private InputStream stream;
        private boolean cancelled;
        private final CacheGlideUrl glideUrl;
        private final String tag;

        public GlideUrlFetcher(CacheGlideUrl glideUrl) {
            this.glideUrl = glideUrl;
            tag = "InputStreamFetcher";
        }

        @Override
        public Class<InputStream> getDataClass() {
            return InputStream.class;
        }

        @Override
        public void loadData(Priority priority, final DataFetcher.DataCallback<? super InputStream> callback) {
            // A fetch cancelled before it starts reports to the listener with cache false and
            // status 0, then returns without calling Glide's callback.
            if (cancelled) {
                RequestFinishedListener listener = this.glideUrl.getListener();

                if (listener != null) {
                    listener.onRequestFinished(this.glideUrl, false, 0, "cancelled");
                }

                return;
            }

            // Each callback that creates a stream stores it in the field, so cleanup can close it
            // later.
            AsyncHttpDownloader downloader = new AsyncHttpDownloader(new DownloadCallback() {
                @Override
                public void onCancelled() {
                    String message = "Canceled : " + glideUrl.toStringUrl();
                    // Glide is told first, then the listener; cancellations and failures report
                    // status 0, with the URL's useCache flag as the cache value.
                    callback.onLoadFailed(new IOException(message));
                    RequestFinishedListener listener = glideUrl.getListener();
                    if (listener != null) {
                        listener.onRequestFinished(glideUrl, glideUrl.getCacheOptions().useCache, 0, message);
                    }
                }

                @Override
                public void onFailure(Exception exception) {
                    // A null exception is replaced, so onLoadFailed and getLocalizedMessage always
                    // get an object.
                    if (exception == null) {
                        exception = new IOException("Failed to receive response due to unhandled exception for: " + glideUrl.toStringUrl());
                    }

                    callback.onLoadFailed(exception);
                    RequestFinishedListener listener = glideUrl.getListener();
                    if (listener != null) {
                        listener.onRequestFinished(glideUrl, glideUrl.getCacheOptions().useCache, 0, exception.getLocalizedMessage());
                    }
                }

                @Override
                public void onResponse(byte[] data, int statusCode, Map<String, String> headers, boolean fromCache) {
                    // A null body counts as a failure even with a success status. For a cache
                    // lookup the message is "Cache miss for url: " plus the URL; otherwise it
                    // names the URL and HTTP status.
                    stream = data != null ? new ByteArrayInputStream(data) : null;

                    if (stream != null) {
                        callback.onDataReady(stream);
                        RequestFinishedListener listener = glideUrl.getListener();
                        if (listener != null) {
                            listener.onRequestFinished(glideUrl, fromCache, statusCode, null);
                        }
                    } else {
                        String message =
                                fromCache ? "Cache miss for url: " + glideUrl.toStringUrl() :
                                        "Failed to receive response for: " + glideUrl.toStringUrl() + ", http status: " + statusCode;

                        callback.onLoadFailed(new IOException(message));
                        RequestFinishedListener listener = glideUrl.getListener();
                        if (listener != null) {
                            // The listener gets status 0 here, while the message still carries the
                            // real status for responses that did not come from the cache.
                            listener.onRequestFinished(glideUrl, fromCache, 0, message);
                        }
                    }

                    // Only cache lookups are logged to analytics, as cache_hit when data arrived
                    // and cache_miss when it did not.
                    if (fromCache) {
                        AnalyticsTracker.INSTANCE.logEvent("downloader_downloadurl",
                                MapsKt.mapOf(TuplesKt.to("event_type", stream != null ? "cache_hit" : "cache_miss"),
                                        TuplesKt.to("url", glideUrl.toStringUrl())));
                    }
                }

                @Override
                public void onNotModified(byte[] data, Map<String, String> headers) {
                    // A 304 hands Glide the cached copy (a failure would send Glide to its own
                    // loader for the same URL); the listener gets 304.
                    String message = "Not Modified : " + glideUrl.toStringUrl();
                    Log.d(tag, message);
                    stream = data != null ? new ByteArrayInputStream(data) : null;
                    if (stream != null) {
                        callback.onDataReady(stream);
                    } else {
                        callback.onLoadFailed(new IOException(message));
                    }
                    // The listener sees HTTP_NOT_MODIFIED whether or not data came back, while
                    // Glide gets a failure when data is null.
                    RequestFinishedListener listener = glideUrl.getListener();
                    if (listener != null) {
                        listener.onRequestFinished(glideUrl, glideUrl.getCacheOptions().useCache, HttpURLConnection.HTTP_NOT_MODIFIED, message);
                    }
                }
            });
            // The URL's cache options decide how the downloader uses its cache.
            downloader.download(glideUrl.toStringUrl(), null, glideUrl.getCacheOptions());
        }

        @Override
        public void cleanup() {
            try {
                // A close error is ignored, so cleanup never throws.
                if (stream != null) stream.close();
            } catch (IOException e) {
                // Ignore
            }
        }

        @Override
        public void cancel() {
            // Only checked when loadData starts; a download already started keeps running.
            cancelled = true;
        }

        @Override
        public DataSource getDataSource() {
            // Reports LOCAL for models that allow cached data, even when the downloader ends up
            // fetching from the network.
            return glideUrl.getCacheOptions().useCache ? DataSource.LOCAL : DataSource.REMOTE;
        }
    }
}
