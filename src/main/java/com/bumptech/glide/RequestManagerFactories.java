package com.bumptech.glide;

import com.bumptech.glide.manager.RequestManagerRetriever;

/**
 * GlideBuilder's request manager factory setter is package-private. TCAGlideModule.applyOptions,
 * which Glide runs after it has set the generated factory, replaces it through this.
 */
public final class RequestManagerFactories {
    private RequestManagerFactories() {
    }

    public static void set(GlideBuilder builder, RequestManagerRetriever.RequestManagerFactory factory) {
        builder.setRequestManagerFactory(factory);
    }
}
