/*
 * Makes one full-size ImageView for each carousel row and loads the row's image chosen for the
 * screen size through ImageLoader. Live pages are kept in pages by position, so
 * onItemContentLoaded can put the row's text on the page whether that text arrives before or after
 * the page is built. instantiateItem also calls it itself. release clears the Glide loads of the
 * kept pages and drops the click listener.
 */
package com.lanmetra.thechurchapp.handlers.table;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lanmetra.thechurchapp.handlers.common.BaseHandler;
import com.lanmetra.util.ImageLoader;
import com.lanmetra.util.glide.GlideHelper;

import java.net.URL;

/**
 * One page per row of the carousel: the row's image at screen size. A tap on a page goes to the
 * page click listener.
 */
public class CarouselPagerAdapter extends PagerAdapter {
    private final Context context;
    private final CarouselTableHandler handler;
    private final int screenWidth;
    private final int screenHeight;
    private View.OnClickListener pageClickListener;
    /**
     * Pages now attached to the pager, keyed by position: added in instantiateItem, removed in
     * destroyItem.
     */
    private final SparseArray<ImageView> pages = new SparseArray<>();

    public CarouselPagerAdapter(Context context, CarouselTableHandler handler, int screenWidth, int screenHeight) {
        this.context = context;
        this.handler = handler;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
    }

    public void setOnPageClickListener(View.OnClickListener listener) {
        this.pageClickListener = listener;
    }

    @Override
    public int getCount() {
        return handler.tableRows != null ? handler.tableRows.size() : 0;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView page = new ImageView(context);
        page.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Uses the listener as it stands at creation; pages built before setOnPageClickListener
        // keep the earlier value.
        page.setOnClickListener(pageClickListener);

        // A row without images gives a null URL, and loadImage then receives null.
        URL url = handler.tableRows.get(position).getOptimalUrl(screenWidth, screenHeight, null);
        ImageLoader.loadImage(page, url != null ? url.toString() : null, true);

        container.addView(page, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        pages.put(position, page);
        // Covers row text that loaded before this page existed.
        onItemContentLoaded(position);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        pages.remove(position);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * The item's text has come: it describes the page's image.
     */
    public void onItemContentLoaded(int position) {
        ImageView page = pages.get(position);
        // The row is read before the page check, so position has to be a valid row index even when
        // no page exists.
        BaseHandler content = handler.tableRows.get(position).getHandler();
        // A page not yet built or already destroyed is skipped; instantiateItem applies the text
        // later.
        if (page != null && content instanceof CarouselContentHandler) {
            page.setContentDescription(((CarouselContentHandler) content).body);
        }
    }

    /**
     * Stops the image loads of the pages.
     */
    public void release() {
        for (int i = 0; i < pages.size(); i++) {
            // Each kept view has its pending or finished Glide request cleared.
            GlideHelper.retrieveManager(context).clear(pages.valueAt(i));
        }
        pages.clear();
        pageClickListener = null;
    }
}
