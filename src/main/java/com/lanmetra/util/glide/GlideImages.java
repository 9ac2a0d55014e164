/*
 * Static entry points for loading images, each forwarding to a single Companion instance. A String
 * item becomes two CacheGlideUrl models, one forcing a server refresh and one allowing cache use.
 * These are combined into a main request, a thumbnail and an error fallback. Any other item is
 * passed straight to Glide with the given options, and bitmap loads go directly through asBitmap.
 */
package com.lanmetra.util.glide;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;

public final class GlideImages {
    /**
     * The shared instance that the static methods and Companion.load both route through.
     */
    public static final Companion companion = new Companion();

    public static final RequestOptions defaultOptions() {
        return companion.defaultOptions();
    }

    public static final GlideRequestBuilder<Drawable> load(Object item, GlideRequestManager glide) {
        return companion.load(item, glide);
    }

    public static final GlideRequestBuilder<Drawable> loadWithOptions(Object item, GlideRequestManager glide, RequestOptions requestOptions, RequestFinishedListener listener) {
        return companion.loadWithOptions(item, glide, requestOptions, listener);
    }

    public static final GlideRequestBuilder<Bitmap> loadBitmap(Object item, GlideRequestManager glide) {
        return companion.loadBitmap(item, glide);
    }

    public static final class Companion {
        private Companion() {
        }

        // Center-cropped by default
        public final RequestOptions defaultOptions() {
            return new RequestOptions().centerCrop();
        }

        public final GlideRequestBuilder<Drawable> load(Object item, GlideRequestManager glide) {
            // No listener is attached, and the default options center-crop the image.
            return companion.loadWithOptions(item, glide, companion.defaultOptions(), null);
        }

        public final GlideRequestBuilder<Drawable> loadWithOptions(Object item, GlideRequestManager glide, RequestOptions requestOptions, RequestFinishedListener listener) {
            // Only String models take the two-URL path; any other model, including null, goes to
            // the else branch unchanged.
            String url = item instanceof String ? (String) item : null;
            GlideRequestBuilder<Drawable> request;
            // A 400 ms cross-fade, applied only on the String path.
            DrawableTransitionOptions crossFade = DrawableTransitionOptions.withCrossFade(400);
            if (url != null) {
                CacheGlideUrl fromServer = new CacheGlideUrl.CacheGlideUrlBuilder(url)
                        .noCache().withListener(listener).build();
                CacheGlideUrl fromCache = new CacheGlideUrl.CacheGlideUrlBuilder(url)
                        .cacheable().withListener(listener).build();
                // The main request forces a refresh from the server. Its thumbnail is the
                // cacheable URL, which falls back to another forced server request on error.
                // Both URL objects carry the listener, so it can be called once per request.
                request = glide.load(fromServer)
                        .apply(requestOptions).transition(crossFade)
                        .thumbnail(
                                glide.load(fromCache)
                                        .apply(requestOptions).transition(crossFade)
                                        .error(
                                                glide.load(fromServer)
                                                        .apply(requestOptions).transition(crossFade)));
            } else {
                // Neither the cross-fade nor the listener is applied here.
                request = glide.load(item).apply(requestOptions);
            }
            return request;
        }

        public final GlideRequestBuilder<Bitmap> loadBitmap(Object item, GlideRequestManager glide) {
            // Neither default options nor the cache URLs are applied; the item goes to Glide as
            // given.
            return glide.asBitmap().load(item);
        }
    }
}
