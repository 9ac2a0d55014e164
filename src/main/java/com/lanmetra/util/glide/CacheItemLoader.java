/*
 * Lets Glide read CacheItem models as InputStreams through LocalCache. Glide asks the factory for
 * a loader, and the loader pairs an ObjectKey of the item with a CacheItemFetcher. The fetcher
 * opens the stream in loadData, hands it or an IOException to Glide's callback, and closes it in
 * cleanup. If cancel was called before loadData, loadData returns without calling the callback.
 */
package com.lanmetra.util.glide;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.signature.ObjectKey;
import com.lanmetra.util.cache.CacheItem;
import com.lanmetra.util.cache.LocalCache;

import java.io.IOException;
import java.io.InputStream;

public final class CacheItemLoader implements ModelLoader<CacheItem, InputStream> {

    @Override
    public ModelLoader.LoadData<InputStream> buildLoadData(CacheItem cacheItem, int width, int height, Options options) {
        // The key is the item itself, so key matching follows CacheItem's equals and hashCode.
        return new ModelLoader.LoadData<>(new ObjectKey(cacheItem), new CacheItemFetcher(cacheItem));
    }

    @Override
    public boolean handles(CacheItem cacheItem) {
        return true;
    }

    public static final class CacheItemLoaderFactory implements ModelLoaderFactory<CacheItem, InputStream> {
        @Override
        public ModelLoader<CacheItem, InputStream> build(MultiModelLoaderFactory multiFactory) {
            return new CacheItemLoader();
        }

        @Override
        public void teardown() {
            // Nothing to release.
        }
    }

    public static final class CacheItemFetcher implements DataFetcher<InputStream> {

        private InputStream stream;
        private boolean cancelled;
        private final CacheItem cacheItem;
        /**
         * Fixed to CACHE_ITEM, so loadData always reads from LocalCache and getDataSource always
         * reports LOCAL.
         */
        private final Source source = Source.CACHE_ITEM;

        enum Source {
            DEFAULT, CACHE_ITEM
        }

        public CacheItemFetcher(CacheItem cacheItem) {
            this.cacheItem = cacheItem;
        }

        @Override
        public Class<InputStream> getDataClass() {
            return InputStream.class;
        }

        @Override
        public void loadData(Priority priority, DataFetcher.DataCallback<? super InputStream> callback) {
            if (cancelled) {
                return;
            }

            // A caught IOException is kept for onLoadFailed; a null stream without an exception is
            // reported with a generic IOException instead.
            IOException error = null;
            try {
                switch (source) {
                    case CACHE_ITEM:
                        stream = LocalCache.getCacheItemStream(cacheItem);
                        break;
                }
            } catch (IOException e) {
                error = e;
            }

            if (stream != null) {
                callback.onDataReady(stream);
            } else {
                callback.onLoadFailed((error != null) ? error : new IOException("Unable to obtain input stream"));
            }
        }

        @Override
        public void cleanup() {
            try {
                // A failure to close is ignored, so cleanup never throws.
                if (stream != null) stream.close();
            } catch (IOException e) {
                // Ignore
            }
        }

        @Override
        public void cancel() {
            // Only checked at the start of loadData; a read already under way is not interrupted.
            cancelled = true;
        }

        @Override
        public DataSource getDataSource() {
            return source == Source.CACHE_ITEM ? DataSource.LOCAL : DataSource.REMOTE;
        }
    }
}
