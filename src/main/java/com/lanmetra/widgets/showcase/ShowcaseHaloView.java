/*
 * Draws a dark overlay with a see-through circle, ringed by a translucent halo, around targetRect.
 * The view starts fully transparent, and fadeIn and fadeOut animate its alpha over FADE_DURATION
 * milliseconds.
 */
package com.lanmetra.widgets.showcase;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.lanmetra.util.ViewUtil;

/**
 * Dims the screen except for a clear circle (with a light ring, the halo) around targetRect, given
 * in screen coordinates. Without a target the whole screen is dimmed.
 */
public class ShowcaseHaloView extends View {
    private static final long FADE_DURATION = 300;

    public Rect targetRect;

    private final Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint haloPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int haloPadding = ViewUtil.dpToPixels(12);
    private final int haloWidth = ViewUtil.dpToPixels(8);
    private final int[] location = new int[2];

    public ShowcaseHaloView(Context context) {
        this(context, null);
    }

    public ShowcaseHaloView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A software layer gives the CLEAR paint this view's own pixels to erase, so the hole
        // shows what lies beneath rather than black.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        haloPaint.setColor(Color.argb(0x66, 0xFF, 0xFF, 0xFF));
        setAlpha(0f);
    }

    public void fadeIn() {
        animate().alpha(1f).setDuration(FADE_DURATION);
    }

    public void fadeOut() {
        animate().alpha(0f).setDuration(FADE_DURATION);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.argb(0xB3, 0, 0, 0));
        if (targetRect == null) {
            return;
        }

        getLocationOnScreen(location);
        // targetRect is in screen coordinates; subtracting the view's screen origin turns it into
        // canvas coordinates.
        float cx = targetRect.exactCenterX() - location[0];
        float cy = targetRect.exactCenterY() - location[1];
        float radius = Math.max(targetRect.width(), targetRect.height()) / 2f + haloPadding;
        // Clearing the outer circle, painting the halo over it, then clearing the inner circle
        // leaves a ring haloWidth wide; a 40x20 target with 24px padding and 16px width gives
        // radius 44 and a ring from 44 to 60.
        canvas.drawCircle(cx, cy, radius + haloWidth, clearPaint);
        canvas.drawCircle(cx, cy, radius + haloWidth, haloPaint);
        canvas.drawCircle(cx, cy, radius, clearPaint);
    }
}
