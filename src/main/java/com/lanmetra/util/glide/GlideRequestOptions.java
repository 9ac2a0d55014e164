package com.lanmetra.util.glide;

import android.graphics.Bitmap;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.RequestOptions;

/**
 * RequestOptions subclass whose setters return GlideRequestOptions, so chains need no casts. Each
 * named method calls the base method and casts the result; the base-named overrides below route
 * back through the named ones.
 */
public final class GlideRequestOptions extends RequestOptions implements Cloneable {
    public final GlideRequestOptions copyOptions() {
        // These casts throw ClassCastException if the base method returns anything other than a
        // GlideRequestOptions.
        return (GlideRequestOptions) super.a();
    }

    public final GlideRequestOptions copyWithFitCenter() {
        return (GlideRequestOptions) super.d();
    }

    public final GlideRequestOptions copyWithCenterInside() {
        return (GlideRequestOptions) super.e();
    }

    public final GlideRequestOptions copyWithCircleCrop() {
        return (GlideRequestOptions) super.f();
    }

    public final GlideRequestOptions copyWithDontAnimate() {
        return (GlideRequestOptions) super.g();
    }

    public final GlideRequestOptions copyWithDontTransform() {
        return (GlideRequestOptions) super.h();
    }

    public final GlideRequestOptions copyWithOverride() {
        return (GlideRequestOptions) super.i();
    }

    public final GlideRequestOptions sizeMultiplier(float sizeMultiplier) {
        return (GlideRequestOptions) super.a(sizeMultiplier);
    }

    public final GlideRequestOptions overrideSize(int width, int height) {
        return (GlideRequestOptions) super.a(width, height);
    }

    /**
     * GlideRequestBuilder and GlideRequestManager use this on a fresh instance to turn a plain
     * RequestOptions into this type.
     */
    public final GlideRequestOptions applyOptions(RequestOptions other) {
        return (GlideRequestOptions) super.a(other);
    }

    public final GlideRequestOptions priority(Priority priority) {
        return (GlideRequestOptions) super.a(priority);
    }

    public final GlideRequestOptions downsample(DownsampleStrategy strategy) {
        return (GlideRequestOptions) super.a(strategy);
    }

    public final <T> GlideRequestOptions setOption(Option<T> option, T value) {
        return (GlideRequestOptions) super.a(option, value);
    }

    public final GlideRequestOptions transform(Transformation<Bitmap> transformation) {
        return (GlideRequestOptions) super.a(transformation);
    }

    public final GlideRequestOptions useCache(boolean useCache) {
        return (GlideRequestOptions) super.a(useCache);
    }

    public final GlideRequestOptions diskCacheStrategy(DiskCacheStrategy strategy) {
        return (GlideRequestOptions) super.b(strategy);
    }

    public final GlideRequestOptions signature(Key signature) {
        return (GlideRequestOptions) super.b(signature);
    }

    public final GlideRequestOptions resourceClass(Class<?> resourceClass) {
        return (GlideRequestOptions) super.b(resourceClass);
    }

    public final GlideRequestOptions dontAnimate(boolean dontAnimate) {
        return (GlideRequestOptions) super.b(dontAnimate);
    }

    // Overrides returning the base type forward to the typed methods above
    @Override
    public Object clone() {
        // Goes through copyOptions, so a clone keeps the GlideRequestOptions type.
        return copyOptions();
    }

    @Override
    public RequestOptions a() {
        // Each override calls a named method, which calls super. That skips the override, so there
        // is no loop.
        return copyOptions();
    }

    @Override
    public RequestOptions d() {
        return copyWithFitCenter();
    }

    @Override
    public RequestOptions e() {
        return copyWithCenterInside();
    }

    @Override
    public RequestOptions f() {
        return copyWithCircleCrop();
    }

    @Override
    public RequestOptions g() {
        return copyWithDontAnimate();
    }

    @Override
    public RequestOptions h() {
        return copyWithDontTransform();
    }

    @Override
    public RequestOptions i() {
        return copyWithOverride();
    }

    @Override
    public RequestOptions a(float sizeMultiplier) {
        return sizeMultiplier(sizeMultiplier);
    }

    @Override
    public RequestOptions a(boolean useCache) {
        return useCache(useCache);
    }

    @Override
    public RequestOptions a(int width, int height) {
        return overrideSize(width, height);
    }

    @Override
    public RequestOptions a(Priority priority) {
        return priority(priority);
    }

    @Override
    public RequestOptions a(Option option, Object value) {
        // The raw Option and Object reach setOption without a type check. A value of the wrong
        // type for its option compiles.
        return setOption(option, value);
    }

    @Override
    public RequestOptions a(Transformation<Bitmap> transformation) {
        return transform(transformation);
    }

    @Override
    public RequestOptions a(DownsampleStrategy strategy) {
        return downsample(strategy);
    }

    @Override
    public RequestOptions a(RequestOptions other) {
        return applyOptions(other);
    }

    @Override
    public RequestOptions b(DiskCacheStrategy strategy) {
        return diskCacheStrategy(strategy);
    }

    @Override
    public RequestOptions b(Key signature) {
        return signature(signature);
    }

    @Override
    public RequestOptions b(Class resourceClass) {
        return resourceClass(resourceClass);
    }

    @Override
    public RequestOptions b(boolean dontAnimate) {
        return dontAnimate(dontAnimate);
    }
}
