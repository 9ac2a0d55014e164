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
 * a GlideRequestOptions in b.
 */
public class GlideRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {
    GlideRequestBuilder(Glide glide, RequestManager requestManager, Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    public GlideRequestBuilder<TranscodeType> signature(Key key) {
        // When a() is not a GlideRequestOptions, b is first applied onto a fresh
        // GlideRequestOptions so the typed setter can be called. The result is written back to b.
        b = (a() instanceof GlideRequestOptions ?
                (GlideRequestOptions) a() : new GlideRequestOptions().applyOptions(b)).signature(key);
        return this;
    }

    public GlideRequestBuilder<TranscodeType> transform(Transformation<Bitmap> transformation) {
        // Same wrapping as in signature.
        b = (a() instanceof GlideRequestOptions ?
                (GlideRequestOptions) a() : new GlideRequestOptions().applyOptions(b)).transform(transformation);
        return this;
    }

    public GlideRequestBuilder<TranscodeType> override(int width, int height) {
        // Same wrapping as in signature.
        b = (a() instanceof GlideRequestOptions ?
                (GlideRequestOptions) a() : new GlideRequestOptions().applyOptions(b)).overrideSize(width, height);
        return this;
    }

    public GlideRequestBuilder<TranscodeType> apply(RequestOptions requestOptions) {
        return (GlideRequestBuilder<TranscodeType>) super.a(requestOptions);
    }

    public GlideRequestBuilder<TranscodeType> transition(TransitionOptions<?, ? super TranscodeType> transitionOptions) {
        return (GlideRequestBuilder<TranscodeType>) super.a(transitionOptions);
    }

    public GlideRequestBuilder<TranscodeType> load(Object model) {
        return (GlideRequestBuilder<TranscodeType>) super.a(model);
    }

    public GlideRequestBuilder<TranscodeType> copy() {
        return (GlideRequestBuilder<TranscodeType>) super.b();
    }

    public GlideRequestBuilder<TranscodeType> listener(RequestListener<TranscodeType> requestListener) {
        return (GlideRequestBuilder<TranscodeType>) super.a(requestListener);
    }

    public GlideRequestBuilder<TranscodeType> thumbnail(RequestBuilder<TranscodeType> thumbnailRequest) {
        return (GlideRequestBuilder<TranscodeType>) super.a(thumbnailRequest);
    }

    @Override
    public Object clone() {
        // Goes through copy, so the clone keeps the GlideRequestBuilder type.
        return copy();
    }

    public GlideRequestBuilder<TranscodeType> addListener(RequestListener<TranscodeType> requestListener) {
        return (GlideRequestBuilder<TranscodeType>) super.b(requestListener);
    }

    public GlideRequestBuilder<TranscodeType> addThumbnail(RequestBuilder<TranscodeType> thumbnailRequest) {
        return (GlideRequestBuilder<TranscodeType>) super.b(thumbnailRequest);
    }

    // Overrides returning the base type forward to the typed methods above
    @Override
    public RequestBuilder a(Object model) {
        // Each override calls a typed method, which calls super. That skips the override, so there
        // is no recursion.
        return this.load(model);
    }

    @Override
    public RequestBuilder a(RequestOptions requestOptions) {
        return this.apply(requestOptions);
    }

    @Override
    public RequestBuilder a(RequestBuilder thumbnailRequest) {
        return this.thumbnail(thumbnailRequest);
    }

    @Override
    public RequestBuilder a(RequestListener requestListener) {
        return this.listener(requestListener);
    }

    @Override
    public RequestBuilder b() {
        return this.copy();
    }

    @Override
    public RequestBuilder b(RequestBuilder thumbnailRequest) {
        return this.addThumbnail(thumbnailRequest);
    }

    @Override
    public RequestBuilder b(RequestListener requestListener) {
        return this.addListener(requestListener);
    }

    @Override
    public RequestBuilder a(TransitionOptions transitionOptions) { return this.transition(transitionOptions); }
}
