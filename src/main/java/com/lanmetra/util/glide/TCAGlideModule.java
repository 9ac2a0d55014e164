/*
 * Glide configuration for the app. It sets the default request options and the request manager
 * factory, and it registers the two custom loaders. Glide finds it through the @GlideModule
 * annotation, with manifest parsing turned off.
 */
package com.lanmetra.util.glide;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.RequestManagerFactories;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.module.AppGlideModule;
import com.bumptech.glide.request.RequestOptions;
import com.lanmetra.util.cache.CacheItem;

import java.io.InputStream;

@GlideModule
public class TCAGlideModule extends AppGlideModule {
    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        super.applyOptions(context, builder);

        // Default options for every request: disk cache strategy and the app-wide signature
        builder.setDefaultRequestOptions(new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .signature(new AppKeySignature())
        );
        // Glide.with(...) hands out GlideRequestManager, which GlideHelper casts to.
        RequestManagerFactories.set(builder, GlideRequestManager::new);
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        super.registerComponents(context, glide, registry);

        // prepend puts GlideUrlLoader ahead of the loaders already registered, so CacheGlideUrl
        // models reach it first; models it declines fall through to the others.
        registry.prepend(CacheGlideUrl.class, InputStream.class, new GlideUrlLoader.GlideUrlLoaderFactory());
        // append adds the CacheItem loader after any loaders already registered for that model.
        registry.append(CacheItem.class, InputStream.class, new CacheItemLoader.CacheItemLoaderFactory());
    }

    @Override
    public boolean isManifestParsingEnabled() {
        // Only annotated modules are used; modules declared in the manifest are ignored.
        return false;
    }
}
