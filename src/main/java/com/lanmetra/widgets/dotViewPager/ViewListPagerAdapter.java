/*
 * Backs a ViewPager with views kept in a list. addView inserts a view and calls
 * notifyDataSetChanged, after which getItemPosition reports each page's current index, or
 * POSITION_NONE once it is gone. The stored view itself is the page key.
 */
package com.lanmetra.widgets.dotViewPager;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager adapter over a list of ready-made views, one page each.
 */
public class ViewListPagerAdapter extends PagerAdapter {
    private final List<View> views = new ArrayList<>();

    /**
     * Inserts the view at position (appends past the end) and returns the position it got.
     */
    public int addView(View view, int position) {
        // Clamps into 0..size: a negative position inserts at the front, a large one appends; with
        // 3 views, 7 becomes 3.
        position = Math.max(0, Math.min(position, views.size()));
        views.add(position, view);
        notifyDataSetChanged();
        return position;
    }

    public View getView(int position) {
        return views.get(position);
    }

    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = views.get(position);
        // A view still attached elsewhere is detached first, because ViewGroup.addView throws for
        // a child that already has a parent.
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(Object object) {
        int index = views.indexOf(object);
        return index >= 0 ? index : POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
