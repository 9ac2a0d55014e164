/*
 * Image view that, when given a corner radius, clips its drawing to a rounded rectangle the size
 * of the view before the image is painted; with radius 0 it draws exactly like a plain image view.
 */
package com.lanmetra.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.lanmetra.util.ViewUtil;

/**
 * ImageView that can round its corners.
 */
public class BetterImageView extends AppCompatImageView {
    private final Path clipPath = new Path();
    private final RectF bounds = new RectF();
    private float cornerRadius = 0;

    public BetterImageView(Context context) {
        super(context);
    }

    public BetterImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BetterImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Radius in dp; 0 draws square corners.
     */
    public void setCornerRadius(float radiusDp) {
        // Stored in pixels so onDraw needs no conversion; invalidate redraws with the new clip.
        cornerRadius = ViewUtil.dpToPixels(radiusDp);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (cornerRadius > 0) {
            // The path is rebuilt on every draw from the current width and height, so a resize
            // needs no extra step; the clip must be set before super.onDraw paints the image.
            bounds.set(0, 0, getWidth(), getHeight());
            clipPath.reset();
            clipPath.addRoundRect(bounds, cornerRadius, cornerRadius, Path.Direction.CW);
            canvas.clipPath(clipPath);
        }
        super.onDraw(canvas);
    }
}
