/*
 * View that draws one small dot per page of the attached ViewPager and fills the dot of the
 * selected page. It listens to page selection to move the filled dot and to the adapter's data
 * changes to remeasure and redraw; setViewPager wires both and takes the pager's current page. For
 * an InfinitePagerAdapter the dots follow the wrapped adapter's page count and the selected
 * position is folded into it with a modulo.
 */
package com.lanmetra.widgets;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.lanmetra.util.ViewUtil;
import com.lanmetra.widgets.dotViewPager.InfinitePagerAdapter;

/**
 * A row of dots, one per page of a ViewPager, with the current page's dot filled. Pages of an
 * InfinitePagerAdapter count once.
 */
public class DotIndicator extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Dot diameter and gap in pixels, converted once from 6 and 8 dp.
     */
    private final int dotSize = ViewUtil.dpToPixels(6);
    private final int dotSpacing = ViewUtil.dpToPixels(8);
    private ViewPager viewPager;
    private int current = 0;

    private final ViewPager.SimpleOnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            setCurrent(position);
        }
    };

    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            requestLayout();
            invalidate();
        }
    };

    public DotIndicator(Context context) {
        super(context);
    }

    public DotIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DotIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setViewPager(ViewPager pager) {
        if (viewPager != null) {
            // The old pager stops reporting page changes, so only the attached pager moves the
            // filled dot.
            viewPager.removeOnPageChangeListener(pageListener);
        }
        viewPager = pager;
        if (pager != null) {
            pager.addOnPageChangeListener(pageListener);
            if (pager.getAdapter() != null) {
                pager.getAdapter().registerDataSetObserver(dataObserver);
            }
            // Sets the starting dot at once instead of waiting for a page change.
            setCurrent(pager.getCurrentItem());
        }
        requestLayout();
    }

    private int getPageCount() {
        PagerAdapter adapter = viewPager != null ? viewPager.getAdapter() : null;
        if (adapter instanceof InfinitePagerAdapter) {
            return ((InfinitePagerAdapter) adapter).getRealCount();
        }
        return adapter != null ? adapter.getCount() : 0;
    }

    private void setCurrent(int position) {
        int count = getPageCount();
        // Folds positions of an endless pager into the dot range: with 3 real pages, position 7
        // gives dot 1; with no pages the index stays 0.
        current = count > 0 ? position % count : 0;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getPageCount();
        // Wraps the dots exactly: 3 dots of 6 dp with 8 dp gaps need 3 * 6 + 2 * 8 = 34 dp plus
        // padding, and the height is one dot.
        int width = getPaddingLeft() + getPaddingRight() + (count > 0 ? count * dotSize + (count - 1) * dotSpacing : 0);
        int height = getPaddingTop() + getPaddingBottom() + dotSize;
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = getPageCount();
        if (count <= 0) {
            return;
        }
        float radius = dotSize / 2f;
        int rowWidth = count * dotSize + (count - 1) * dotSpacing;
        // Centres the row in whatever width the parent gave and starts at the first dot's centre.
        float x = (getWidth() - rowWidth) / 2f + radius;
        float y = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            // Unselected dots are translucent white.
            paint.setColor(i == current ? Color.WHITE : Color.argb(0x66, 0xFF, 0xFF, 0xFF));
            canvas.drawCircle(x, y, radius, paint);
            x += dotSize + dotSpacing;
        }
    }
}
