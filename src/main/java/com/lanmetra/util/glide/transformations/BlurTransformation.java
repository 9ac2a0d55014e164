/*
 * Glide transformation that draws the source into a pooled bitmap reduced by the sampling factor.
 * It then runs three horizontal and vertical box blur passes over that bitmap's pixel array and
 * returns the small bitmap, not one of outWidth by outHeight. equals, hashCode and the disk cache
 * key all depend on radius and sampling, so Glide keeps differently configured blurs apart.
 */
package com.lanmetra.util.glide.transformations;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * Blurs the image: scales it down by sampling, then blurs the small copy with the given radius.
 */
public class BlurTransformation extends BitmapTransformation {
    private static final String ID = "com.lanmetra.util.glide.transformations.BlurTransformation.";

    private final int radius;
    private final int sampling;

    public BlurTransformation(Context context, int radius, int sampling) {
        this.radius = radius;
        // A sampling of zero or less would divide by zero below, so it becomes 1.
        this.sampling = Math.max(1, sampling);
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        // A 1000 x 600 image with sampling 4 gives 250 x 150; max keeps at least one pixel on each
        // side.
        int width = Math.max(1, toTransform.getWidth() / sampling);
        int height = Math.max(1, toTransform.getHeight() / sampling);

        Bitmap bitmap = pool.get(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Scaling the canvas makes the full-size source fill the small bitmap, and the filter flag
        // smooths the reduction.
        canvas.scale(1f / sampling, 1f / sampling);
        canvas.drawBitmap(toTransform, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));

        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // The radius is capped at the larger side, and a radius of zero or less skips the blur
        // entirely.
        int r = Math.min(radius, Math.max(width, height));
        // Three box blur passes come close to a gaussian blur.
        for (int pass = 0; pass < 3 && r > 0; pass++) {
            boxBlur(pixels, width, height, r, true);
            boxBlur(pixels, width, height, r, false);
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /** One box blur pass along rows (horizontal) or columns, clamping at the edges. */
    private static void boxBlur(int[] pixels, int width, int height, int r, boolean horizontal) {
        int lines = horizontal ? height : width;
        int length = horizontal ? width : height;
        int[] line = new int[length];
        // Each output pixel averages this many samples, e.g. 7 for radius 3.
        int window = 2 * r + 1;
        for (int l = 0; l < lines; l++) {
            for (int i = 0; i < length; i++) {
                line[i] = pixels[horizontal ? l * width + i : i * width + l];
            }
            int a = 0, red = 0, green = 0, blue = 0;
            for (int i = -r; i <= r; i++) {
                // Indices outside the line are clamped, so the edge pixel counts several times; at
                // i = 0 with r = 3, line[0] enters the sum four times.
                int c = line[Math.min(length - 1, Math.max(0, i))];
                // The unsigned shift keeps the alpha byte from turning negative.
                a += c >>> 24; red += (c >> 16) & 0xff; green += (c >> 8) & 0xff; blue += c & 0xff;
            }
            for (int i = 0; i < length; i++) {
                pixels[horizontal ? l * width + i : i * width + l] =
                        ((a / window) << 24) | ((red / window) << 16) | ((green / window) << 8) | (blue / window);
                // The window slides by one: the sample at i - r leaves and the one at i + r + 1
                // enters, both clamped to the line.
                int out = line[Math.max(0, i - r)];
                int in = line[Math.min(length - 1, i + r + 1)];
                a += (in >>> 24) - (out >>> 24);
                red += ((in >> 16) & 0xff) - ((out >> 16) & 0xff);
                green += ((in >> 8) & 0xff) - ((out >> 8) & 0xff);
                blue += (in & 0xff) - (out & 0xff);
            }
        }
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // Radius and sampling are part of the key so each setting is cached apart.
        messageDigest.update((ID + radius + sampling).getBytes(Charset.forName("UTF-8")));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlurTransformation
                && ((BlurTransformation) o).radius == radius && ((BlurTransformation) o).sampling == sampling;
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, so equal transformations hash alike.
        return ID.hashCode() + radius * 1000 + sampling * 10;
    }
}
