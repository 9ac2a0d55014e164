package com.lanmetra.util;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.lanmetra.thechurchapp.ecclesiahollywood.R;
import com.lanmetra.util.glide.GlideRequestManager;

/**
 * Sizes image views before their images load and paints a placeholder in them: a colour, and
 * optionally the placeholder art centred at a fraction of the shorter side. The sizes are given
 * because the views are often not measured yet.
 */
public final class ImageSizer {

    // Fraction of the shorter side the placeholder art takes in loadBackground
    private static final float DEFAULT_SCALE = 0.5f;

    private ImageSizer() {
    }

    public static void setViewVisibility(View view, int visibility) {
        if (view != null) view.setVisibility(visibility);
    }

    public static void applySize(GlideRequestManager glide, View view, int width, int height) {
        if (view == null) return;
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) {
            // A view without params yet is a list's header or row here; a list takes only its own.
            params = new AbsListView.LayoutParams(width, height);
        } else {
            params.width = width;
            params.height = height;
        }
        view.setLayoutParams(params);
    }

    public static void applySize(GlideRequestManager glide, View view, int width, int height, int color) {
        applyBackground(glide, view, width, height, color, 0f, true);
    }

    public static void applySizeScaled(GlideRequestManager glide, View view, int width, int height, int color, float scale) {
        applyBackground(glide, view, width, height, color, scale, true);
    }

    /**
     * Paints the colour with the placeholder art at scale (none at 0), sizing the view first when
     * resize is set.
     */
    public static void applyBackground(GlideRequestManager glide, View view, int width, int height, int color, float scale, boolean resize) {
        if (view == null) return;
        if (resize) applySize(glide, view, width, height);
        view.setBackground(createPlaceholder(view.getContext(), width, height, color, scale));
    }

    /**
     * Adds the placeholder art over the view's background colour, leaving its size alone.
     */
    public static void loadBackground(GlideRequestManager glide, View view, int width, int height) {
        if (view == null) return;
        Drawable background = view.getBackground();
        int color = background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : 0;
        applyBackground(glide, view, width, height, color, DEFAULT_SCALE, false);
    }

    /**
     * Sizes the poster image (R.id.poster_image) inside the view.
     */
    public static void setImageSize(GlideRequestManager glide, View view, int width, int height) {
        if (view == null) return;
        applySize(glide, view.findViewById(R.id.poster_image), width, height);
    }

    private static Drawable createPlaceholder(Context context, int width, int height, int color, float scale) {
        ColorDrawable fill = new ColorDrawable(color);
        if (scale <= 0 || width <= 0 || height <= 0) return fill;

        Drawable art = ContextCompat.getDrawable(context, R.drawable.image_placeholder);
        LayerDrawable layers = new LayerDrawable(new Drawable[] { fill, art });
        int side = (int) (Math.min(width, height) * scale);
        int insetX = (width - side) / 2;
        int insetY = (height - side) / 2;
        layers.setLayerInset(1, insetX, insetY, insetX, insetY);
        return layers;
    }
}
