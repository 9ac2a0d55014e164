/*
 * Image view that cycles through a live list of bitmaps, fading each into the next. Callers fill
 * the list returned by getBitmapCollection; its add and clear hooks call showNext, which advances
 * the index, swaps in the next image and, while there are two or more bitmaps and the view is
 * attached, posts itself again after the slide interval. Attaching starts that posted callback and
 * detaching drops it.
 */
package com.lanmetra.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import java.util.ArrayList;

/**
 * ImageView that shows the bitmaps of its collection in turn, cross-fading every few seconds.
 * Bitmaps added to the collection show up as they arrive.
 */
public class SlideShowImageView extends AppCompatImageView {
    private static final long SLIDE_INTERVAL = 5000;
    private static final int FADE_DURATION = 1000;

    private final BitmapCollection bitmaps = new BitmapCollection();
    /**
     * Index of the bitmap shown, -1 when nothing is, so the first showNext lands on 0.
     */
    private int current = -1;

    private final Runnable nextSlide = new Runnable() {
        @Override
        public void run() {
            showNext();
        }
    };

    public SlideShowImageView(Context context) {
        super(context);
    }

    public SlideShowImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlideShowImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ArrayList<Bitmap> getBitmapCollection() {
        return bitmaps;
    }

    private void showNext() {
        // Drops any pending slide so that at most one posted callback waits.
        removeCallbacks(nextSlide);
        if (bitmaps.isEmpty()) {
            current = -1;
            setImageDrawable(null);
            return;
        }

        // Wraps to the start: with 3 bitmaps the index runs 0, 1, 2, 0; a shrunken list is also
        // folded back into range.
        current = (current + 1) % bitmaps.size();
        Drawable next = new BitmapDrawable(getResources(), bitmaps.get(current));
        Drawable shown = getDrawable();
        // Fades only from an image already shown; the first bitmap, or a lone one, is set
        // directly.
        if (shown != null && bitmaps.size() > 1) {
            TransitionDrawable transition = new TransitionDrawable(new Drawable[]{shown, next});
            transition.setCrossFadeEnabled(true);
            setImageDrawable(transition);
            transition.startTransition(FADE_DURATION);
        } else {
            setImageDrawable(next);
        }

        if (bitmaps.size() > 1 && isAttachedToWindow()) {
            postDelayed(nextSlide, SLIDE_INTERVAL);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (bitmaps.size() > 1) {
            postDelayed(nextSlide, SLIDE_INTERVAL);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(nextSlide);
        super.onDetachedFromWindow();
    }

    /**
     * The first bitmap shows at once; a second one starts the slideshow.
     */
    private class BitmapCollection extends ArrayList<Bitmap> {
        /**
         * Only add and clear are overridden, so other changes to the list show only when the next
         * slide comes.
         */
        @Override
        public boolean add(Bitmap bitmap) {
            boolean added = super.add(bitmap);
            if (size() == 1) {
                showNext();
            } else if (size() == 2 && isAttachedToWindow()) {
                removeCallbacks(nextSlide);
                postDelayed(nextSlide, SLIDE_INTERVAL);
            }
            return added;
        }

        @Override
        public void clear() {
            super.clear();
            showNext();
        }
    }
}
