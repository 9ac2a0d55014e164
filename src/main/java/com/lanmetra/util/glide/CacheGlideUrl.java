/*
 * Builds GlideUrl models that carry per-request cache settings and an optional completion
 * listener. The nested builder collects a cache policy and a listener. build() turns a forced
 * refresh into a Cache-Control header and copies the policy onto a new CacheGlideUrl.
 * GlideUrlLoader later reads those options to decide whether it handles the model and how to
 * download it.
 */
package com.lanmetra.util.glide;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.Headers;
import com.bumptech.glide.load.model.LazyHeaders;
import com.lanmetra.util.UrlUtils;
import com.lanmetra.util.http.HttpConnectionOptions;

public final class CacheGlideUrl extends GlideUrl {
    /**
     * The builder fills this in after construction, and the fetcher passes it to the downloader.
     */
    private final HttpConnectionOptions cacheOptions = new HttpConnectionOptions();
    private RequestFinishedListener listener;

    public final HttpConnectionOptions getCacheOptions() {
        return cacheOptions;
    }

    public final void setListener(RequestFinishedListener listener) {
        this.listener = listener;
    }

    public final RequestFinishedListener getListener() {
        return listener;
    }

    public CacheGlideUrl(String url, Headers headers) {
        super(url, headers);
    }

    public static final class CacheGlideUrlBuilder {
        private final HttpConnectionOptions cacheOptions;
        private RequestFinishedListener listener;
        private String url;

        public CacheGlideUrlBuilder(String url) {
            this.cacheOptions = new HttpConnectionOptions();
            this.url = url;
        }

        public final CacheGlideUrlBuilder cacheable() {
            cacheOptions.cachePolicySet = true;
            // Cached data is allowed unless UrlUtils reports that this URL bypasses the cache.
            cacheOptions.useCache = !UrlUtils.bypassesCache(this.url);
            return this;
        }

        public final CacheGlideUrlBuilder withListener(RequestFinishedListener listener) {
            this.listener = listener;
            return this;
        }

        public final CacheGlideUrlBuilder noCache() {
            cacheOptions.cachePolicySet = true;
            // Leaves useCache untouched and cacheable() leaves forceRefresh untouched, so calling
            // both sets each flag independently.
            cacheOptions.forceRefresh = true;
            return this;
        }

        public final CacheGlideUrl build() {
            LazyHeaders.Builder headerBuilder = new LazyHeaders.Builder();
            String headerField = "Cache-Control";

            // Only a forced refresh adds "Cache-Control: max-age=0"; otherwise the header set is
            // empty.
            if (cacheOptions.forceRefresh) {
                headerBuilder.addHeader(headerField, "max-age=0");
            }

            String url = this.url;
            Headers headers = headerBuilder.build();

            CacheGlideUrl cacheGlideUrl = new CacheGlideUrl(url, headers);
            cacheGlideUrl.setListener(listener);
            // Only useCache and forceRefresh reach the built URL; cachePolicySet is not copied.
            cacheGlideUrl.getCacheOptions().useCache = cacheOptions.useCache;
            cacheGlideUrl.getCacheOptions().forceRefresh = cacheOptions.forceRefresh;

            return cacheGlideUrl;
        }
    }
}
