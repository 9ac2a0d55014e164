/*
 * RequestManager subclass that TCAGlideModule installs as Glide's request manager. Because of it,
 * load, asBitmap and asDrawable return GlideRequestBuilder, and every options object it receives
 * becomes a GlideRequestOptions. The casts rely on as() being overridden to build
 * GlideRequestBuilder instances.
 */
package com.lanmetra.util.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

public class GlideRequestManager extends RequestManager {

    public GlideRequestManager(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    public GlideRequestBuilder<Drawable> load(Object model) {
        return (GlideRequestBuilder<Drawable>) super.load(model);
    }

    public GlideRequestBuilder<Bitmap> asBitmap() {
        return (GlideRequestBuilder<Bitmap>) super.asBitmap();
    }

    public GlideRequestBuilder<Drawable> asDrawable() {
        return (GlideRequestBuilder<Drawable>) super.asDrawable();
    }

    public <ResourceType> GlideRequestBuilder<ResourceType> asType(Class<ResourceType> resourceClass) {
        // Builds the typed builder directly from the manager's glide and context fields.
        return new GlideRequestBuilder<>(glide, this, resourceClass, context);
    }

    @Override
    protected void setRequestOptions(RequestOptions requestOptions) {
        // Options that are not already GlideRequestOptions are merged onto a new one, so later
        // casts to GlideRequestOptions succeed.
        if (!(requestOptions instanceof GlideRequestOptions)) {
            requestOptions = new GlideRequestOptions().applyOptions(requestOptions);
        }
        super.setRequestOptions(requestOptions);
    }

    // Overrides returning the base type forward to the typed methods above
    @Override
    public RequestBuilder as(Class resourceClass) {
        return this.asType(resourceClass);
    }
}
