/*
 * Pager adapter that reports a huge page count and forwards each call to the wrapped adapter with
 * the position taken modulo that adapter's count. Data changes of the wrapped adapter are passed
 * on through notifyDataSetChanged, so pagers and observers of this adapter see them. Calls that
 * take no position, such as state saving and update bracketing, go straight through.
 */
package com.lanmetra.widgets.dotViewPager;

import android.database.DataSetObserver;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * Wraps an adapter so that its pages repeat endlessly: page n shows page n % real count. The
 * wrapped adapter needs at least four pages, so that a page is never on screen twice.
 */
public class InfinitePagerAdapter extends PagerAdapter {
    private final PagerAdapter adapter;

    public InfinitePagerAdapter(PagerAdapter adapter) {
        this.adapter = adapter;
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * The number of pages of the wrapped adapter.
     */
    public int getRealCount() {
        return adapter.getCount();
    }

    @Override
    public int getCount() {
        // Integer.MAX_VALUE pages let the pager scroll practically without end; an empty wrapped
        // adapter gives 0 pages, so no position is then mapped.
        return getRealCount() == 0 ? 0 : Integer.MAX_VALUE;
    }

    private int toRealPosition(int position) {
        // Example: with 4 real pages, position 10 maps to 10 % 4 = 2.
        return position % getRealCount();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        return adapter.instantiateItem(container, toRealPosition(position));
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        adapter.destroyItem(container, toRealPosition(position), object);
    }

    @Override
    public void startUpdate(ViewGroup container) {
        adapter.startUpdate(container);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        adapter.finishUpdate(container);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        adapter.setPrimaryItem(container, toRealPosition(position), object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Needs no mapping: the page objects are the ones the wrapped adapter created.
        return adapter.isViewFromObject(view, object);
    }

    @Override
    public float getPageWidth(int position) {
        return adapter.getPageWidth(toRealPosition(position));
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return adapter.getPageTitle(toRealPosition(position));
    }

    @Override
    public Parcelable saveState() {
        return adapter.saveState();
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        adapter.restoreState(state, loader);
    }
}
