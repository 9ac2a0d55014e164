package com.lanmetra.util;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.webkit.URLUtil;
import android.widget.ImageView;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.util.glide.GlideHelper;
import com.lanmetra.util.glide.GlideImages;
import com.lanmetra.util.glide.GlideRequestBuilder;
import com.lanmetra.util.glide.GlideRequestManager;

import java.io.File;
import java.util.List;

/**
 * Loads images by URL through the app's Glide helpers, into image views or into bitmap lists.
 */
public final class ImageLoader {

    private static final RequestOptions NO_CACHE = new RequestOptions()
            .skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE);

    private static GlideRequestManager appManager;

    /**
     * Hooks for the bitmap loads; override the ones needed.
     */
    public abstract static class ImageLoadCallback {
        public void onImageLoadStarted(ImageView view) {
        }

        public void onImageLoaded(ImageView view) {
        }

        public void onImageLoaded(ImageView view, boolean success) {
        }

        public void onImageFailed(ImageView view, boolean wasResized) {
        }
    }

    private ImageLoader() {
    }

    /**
     * Prepares the app-wide request manager the bitmap loads use.
     */
    public static synchronized void initialize() {
        if (appManager == null) {
            appManager = GlideHelper.retrieveManager(TheChurchApp.getAppContext());
        }
    }

    /**
     * A web, file or content URL, or the path of an existing file.
     */
    public static boolean isValidUrl(String url) {
        return url != null && (URLUtil.isValidUrl(url) || new File(url).isFile());
    }

    public static void loadImage(ImageView view, String url, boolean useCache) {
        loadImage(view, url, useCache, true);
    }

    /**
     * Loads the image into the view, fading it in when animate is set. An invalid URL clears the
     * view.
     */
    public static void loadImage(ImageView view, String url, boolean useCache, boolean animate) {
        if (view == null) return;
        GlideRequestManager glide = GlideHelper.retrieveManager(view.getContext());
        if (!isValidUrl(url)) {
            glide.clear(view);
            return;
        }
        // Local files load as files; URLs go through the app's cache chain
        File file = new File(url);
        GlideRequestBuilder<Drawable> request = file.isFile()
                ? glide.load((Object) file)
                : useCache ? GlideImages.load(url, glide) : glide.load((Object) url).apply(NO_CACHE);
        if (!animate) {
            request = request.transition(GenericTransitionOptions.<Drawable>withNoTransition());
        }
        request.into(view);
    }

    /**
     * Loads the image as a bitmap and adds it to bitmaps, then calls back on the main thread.
     */
    public static void loadImages(final List<Bitmap> bitmaps, final String url, final boolean useCache, final ImageLoadCallback callback) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    loadImages(bitmaps, url, useCache, callback);
                }
            });
            return;
        }

        initialize();
        callback.onImageLoadStarted(null);
        if (!isValidUrl(url)) {
            callback.onImageFailed(null, false);
            callback.onImageLoaded(null, false);
            return;
        }

        GlideRequestBuilder<Bitmap> request = GlideImages.loadBitmap(url, appManager);
        if (!useCache) {
            request = request.apply(NO_CACHE);
        }
        request.into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                bitmaps.add(resource);
                callback.onImageLoaded(null);
                callback.onImageLoaded(null, true);
            }

            @Override
            public void onLoadFailed(Drawable errorDrawable) {
                callback.onImageFailed(null, false);
                callback.onImageLoaded(null, false);
            }
        });
    }
}
