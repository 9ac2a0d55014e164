/*
 * Subclass of Glide's RequestBuilder whose methods return GlideRequestBuilder, so chained calls
 * keep the app's own types. GlideRequestManager creates these builders. Most methods call the
 * superclass and cast the result. signature, transform and override instead edit the options
 * through GlideRequestOptions.
 */
package com.lanmetra.util.glide;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.TransitionOptions;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;

/**
 * RequestBuilder subclass with typed return values. signature, transform and override always leave
 * a GlideRequestOptions in requestOptions.
 */
public class GlideRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {
    /**
     * Only code in this package can construct one, as GlideRequestManager.asType does.
     */
    GlideRequestBuilder(Glide glide, RequestManager requestManager, Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    public GlideRequestBuilder<TranscodeType> signature(Key key) {
        // When getMutableOptions() is not a GlideRequestOptions, requestOptions is first applied onto
        // a fresh GlideRequestOptions so the typed setter can be called. The result is written back.
        requestOptions = (getMutableOptions() instanceof GlideRequestOptions ?
                (GlideRequestOptions) getMutableOptions() : new GlideRequestOptions().applyOptions(requestOptions)).signature(key);
        return this;
    }

    public GlideRequestBuilder<TranscodeType> transform(Transformation<Bitmap> transformation) {
        // Uses the same conversion as signature, then applies the transformation to the typed
        // options.
        requestOptions = (getMutableOptions() instanceof GlideRequestOptions ?
                (GlideRequestOptions) getMutableOptions() : new GlideRequestOptions().applyOptions(requestOptions)).transform(transformation);
        return this;
    }

    public GlideRequestBuilder<TranscodeType> override(int width, int height) {
        requestOptions = (getMutableOptions() instanceof GlideRequestOptions ?
                (GlideRequestOptions) getMutableOptions() : new GlideRequestOptions().applyOptions(requestOptions)).overrideSize(width, height);
        return this;
    }

    public GlideRequestBuilder<TranscodeType> apply(RequestOptions requestOptions) {
        // The superclass merges these options into the builder's own; the cast only narrows the
        // return type for chaining.
        return (GlideRequestBuilder<TranscodeType>) super.apply(requestOptions);
    }

    public GlideRequestBuilder<TranscodeType> transition(TransitionOptions<?, ? super TranscodeType> transitionOptions) {
        return (GlideRequestBuilder<TranscodeType>) super.transition(transitionOptions);
    }

    public GlideRequestBuilder<TranscodeType> load(Object model) {
        return (GlideRequestBuilder<TranscodeType>) super.load(model);
    }

    public GlideRequestBuilder<TranscodeType> copy() {
        // The cast holds because clone keeps the runtime class, so the copy is still a
        // GlideRequestBuilder.
        return (GlideRequestBuilder<TranscodeType>) super.clone();
    }

    public GlideRequestBuilder<TranscodeType> listener(RequestListener<TranscodeType> requestListener) {
        return (GlideRequestBuilder<TranscodeType>) super.listener(requestListener);
    }

    public GlideRequestBuilder<TranscodeType> error(RequestBuilder<TranscodeType> errorRequest) {
        // The error request runs only when this one fails; GlideImages uses it to retry a forced
        // server load.
        return (GlideRequestBuilder<TranscodeType>) super.error(errorRequest);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> clone() {
        // clone and copy do the same thing; overriding clone keeps the covariant return type.
        return copy();
    }

    public GlideRequestBuilder<TranscodeType> addListener(RequestListener<TranscodeType> requestListener) {
        return (GlideRequestBuilder<TranscodeType>) super.addListener(requestListener);
    }

    public GlideRequestBuilder<TranscodeType> thumbnail(RequestBuilder<TranscodeType> thumbnailRequest) {
        // The thumbnail request loads alongside this one and is shown until the main result
        // arrives.
        return (GlideRequestBuilder<TranscodeType>) super.thumbnail(thumbnailRequest);
    }
}
