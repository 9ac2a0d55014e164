/*
 * RequestOptions subclass whose methods return GlideRequestOptions, so chained calls keep the
 * subclass type. Each typed method calls the matching superclass method and casts the result. The
 * overrides at the bottom forward the base-class entry points to those typed methods. Code holding
 * a plain RequestOptions reference therefore takes the same path. GlideRequestBuilder and
 * GlideRequestManager convert plain options with applyOptions before editing them.
 */
package com.lanmetra.util.glide;

import android.graphics.Bitmap;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.RequestOptions;

public final class GlideRequestOptions extends RequestOptions implements Cloneable {
    public final GlideRequestOptions copyOptions() {
        // The cast holds because clone keeps the runtime class.
        return (GlideRequestOptions) super.clone();
    }

    public final GlideRequestOptions copyWithOptionalCenterCrop() {
        // Calls the superclass transformation on this object and casts whatever it returns.
        return (GlideRequestOptions) super.optionalCenterCrop();
    }

    public final GlideRequestOptions copyWithCenterCrop() {
        return (GlideRequestOptions) super.centerCrop();
    }

    public final GlideRequestOptions copyWithOptionalFitCenter() {
        return (GlideRequestOptions) super.optionalFitCenter();
    }

    public final GlideRequestOptions copyWithOptionalCenterInside() {
        return (GlideRequestOptions) super.optionalCenterInside();
    }

    public final GlideRequestOptions lockOptions() {
        return (GlideRequestOptions) super.lock();
    }

    public final GlideRequestOptions autoCloneOptions() {
        return (GlideRequestOptions) super.autoClone();
    }

    public final GlideRequestOptions sizeMultiplier(float sizeMultiplier) {
        return (GlideRequestOptions) super.sizeMultiplier(sizeMultiplier);
    }

    public final GlideRequestOptions overrideSize(int width, int height) {
        return (GlideRequestOptions) super.override(width, height);
    }

    public final GlideRequestOptions applyOptions(RequestOptions other) {
        // Merges the other options into this one; GlideRequestBuilder and GlideRequestManager call
        // it on a fresh instance to turn plain RequestOptions into this type.
        return (GlideRequestOptions) super.apply(other);
    }

    public final GlideRequestOptions priority(Priority priority) {
        return (GlideRequestOptions) super.priority(priority);
    }

    public final GlideRequestOptions downsample(DownsampleStrategy strategy) {
        return (GlideRequestOptions) super.downsample(strategy);
    }

    public final <T> GlideRequestOptions setOption(Option<T> option, T value) {
        return (GlideRequestOptions) super.set(option, value);
    }

    public final GlideRequestOptions transform(Transformation<Bitmap> transformation) {
        return (GlideRequestOptions) super.transform(transformation);
    }

    public final GlideRequestOptions skipCache(boolean skip) {
        // Maps to skipMemoryCache, which affects only the memory cache; disk caching is set
        // through diskCacheStrategy.
        return (GlideRequestOptions) super.skipMemoryCache(skip);
    }

    public final GlideRequestOptions diskCacheStrategy(DiskCacheStrategy strategy) {
        return (GlideRequestOptions) super.diskCacheStrategy(strategy);
    }

    public final GlideRequestOptions signature(Key signature) {
        return (GlideRequestOptions) super.signature(signature);
    }

    public final GlideRequestOptions resourceClass(Class<?> resourceClass) {
        // Maps to decode, which sets the resource class used for decoding.
        return (GlideRequestOptions) super.decode(resourceClass);
    }

    public final GlideRequestOptions withAnimationPool(boolean useAnimationPool) {
        return (GlideRequestOptions) super.useAnimationPool(useAnimationPool);
    }

    // Overrides returning the base type forward to the typed methods above
    @Override
    public GlideRequestOptions clone() {
        // Each override here forwards to its typed counterpart, which calls super directly, so no
        // override ends up calling itself.
        return copyOptions();
    }

    @Override
    public RequestOptions optionalCenterCrop() {
        return copyWithOptionalCenterCrop();
    }

    @Override
    public RequestOptions centerCrop() {
        return copyWithCenterCrop();
    }

    @Override
    public RequestOptions optionalFitCenter() {
        return copyWithOptionalFitCenter();
    }

    @Override
    public RequestOptions optionalCenterInside() {
        return copyWithOptionalCenterInside();
    }

    @Override
    public RequestOptions lock() {
        return lockOptions();
    }

    @Override
    public RequestOptions autoClone() {
        return autoCloneOptions();
    }

    @Override
    public RequestOptions skipMemoryCache(boolean skip) {
        return skipCache(skip);
    }

    @Override
    public RequestOptions override(int width, int height) {
        // GlideRequestBuilder.override reaches the superclass through overrideSize, and base-type
        // callers arrive here.
        return overrideSize(width, height);
    }

    @Override
    public RequestOptions set(Option option, Object value) {
        // The raw Option parameter lets any value through to setOption without a compile-time type
        // check.
        return setOption(option, value);
    }

    @Override
    public RequestOptions apply(RequestOptions other) {
        // With apply overridden, every call to apply on a GlideRequestOptions returns through the
        // typed cast.
        return applyOptions(other);
    }

    @Override
    public RequestOptions decode(Class resourceClass) {
        return resourceClass(resourceClass);
    }

    @Override
    public RequestOptions useAnimationPool(boolean useAnimationPool) {
        return withAnimationPool(useAnimationPool);
    }
}
