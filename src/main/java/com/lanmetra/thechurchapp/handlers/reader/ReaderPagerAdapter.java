/*
 * Builds one WebView page for each row in the reader handler's tableRows and loads the content URL
 * of that row's BrowserContentHandler. setPrimaryItem records the page on screen in primaryItem.
 * Load results from the WebViewClient reach the listener only for that page, so pages preloaded
 * off screen stay silent. Touches go raw to onPageTouched and then through a per-page
 * GestureDetector to the touched, scrolled and tapped callbacks. Each page is tagged with its
 * TableRow, which onPageShown and getItemPosition read back. destroyItem destroys the WebView and
 * forgets it if it was the primary page.
 */
package com.lanmetra.thechurchapp.handlers.reader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanmetra.thechurchapp.handlers.browser.BrowserContentHandler;
import com.lanmetra.thechurchapp.handlers.common.BaseHandler;
import com.lanmetra.thechurchapp.handlers.table.TableRow;

import java.net.URL;

/**
 * One page per row of the ReaderHandler: a WebView of the row's BrowserContentHandler page. The
 * listener hears which page is on screen, when its page has loaded and how the user touches it.
 */
public class ReaderPagerAdapter extends PagerAdapter {
    public interface Listener {
        /**
         * Receives each touch event on a page before the gesture detector sees it; cell is the
         * WebView itself.
         */
        void onPageTouched(View cell, MotionEvent event);

        /** The page of the row is now the one on screen. */
        void onPageShown(TableRow tableRow);

        /** The page on screen finished loading (false: it failed). */
        void onPageLoadComplete(boolean complete);

        void onContentTouched();

        void onContentScrolled();

        void onContentTapped();
    }

    private final Context context;
    private final ReaderHandler readerHandler;
    /**
     * While null, every callback is dropped: each call site checks it, so it may be set or
     * replaced at any time.
     */
    private Listener listener = null;
    /**
     * The WebView last given to setPrimaryItem; null before that and after that page is destroyed.
     * Load callbacks compare against it by identity.
     */
    private Object primaryItem = null;

    public ReaderPagerAdapter(Context context, ReaderHandler readerHandler) {
        this.context = context;
        this.readerHandler = readerHandler;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        // No rows yet gives an empty pager rather than an error.
        return readerHandler.tableRows != null ? readerHandler.tableRows.size() : 0;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the WebView itself as the key object, so identity is enough.
        return view == object;
    }

    @SuppressLint({"SetJavaScriptEnabled", "ClickableViewAccessibility"})
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // position is within tableRows because getCount reported its size.
        TableRow row = readerHandler.tableRows.get(position);

        final WebView webView = new WebView(context);
        // The tag links the page back to its row for onPageShown and getItemPosition.
        webView.setTag(row);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // A neighbouring page preloaded off screen also finishes loading; only the primary
                // page reports, so the listener hears about the page the user sees.
                if (listener != null && view == primaryItem) {
                    listener.onPageLoadComplete(true);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Failure is reported under the same primary-page rule.
                if (listener != null && view == primaryItem) {
                    listener.onPageLoadComplete(false);
                }
            }
        });

        // Each page has its own detector, fed from the touch listener below; every callback
        // returns false so the detector never claims the gesture.
        final GestureDetector gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                if (listener != null) listener.onContentTouched();
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (listener != null) listener.onContentScrolled();
                return false;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (listener != null) listener.onContentTapped();
                return false;
            }
        });
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The raw event goes out first, then the same event feeds the gesture detector.
                if (listener != null) listener.onPageTouched(v, event);
                gestureDetector.onTouchEvent(event);
                // The page still scrolls and follows links.
                return false;
            }
        });

        BaseHandler handler = row.getHandler();
        // A row whose handler is not a BrowserContentHandler, or which has no content URL, leaves
        // its page blank.
        URL url = handler instanceof BrowserContentHandler ? ((BrowserContentHandler) handler).getContentUrl() : null;
        if (url != null) {
            webView.loadUrl(url.toString());
        }

        container.addView(webView);
        return webView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        WebView webView = (WebView) object;
        container.removeView(webView);
        // The WebView is taken out of the view tree before destroy frees its resources.
        webView.destroy();
        // Dropping the stale reference means load callbacks no longer match a destroyed view, and
        // the next page set as primary counts as a change.
        if (primaryItem == object) {
            primaryItem = null;
        }
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);

        // ViewPager calls this on every layout pass; the identity check makes onPageShown fire
        // once per change of page.
        if (object != primaryItem) {
            primaryItem = object;
            if (listener != null && object != null) {
                listener.onPageShown((TableRow) ((View) object).getTag());
            }
        }
    }

    /**
     * Pages keep their place while their row is still in the list.
     */
    @Override
    public int getItemPosition(Object object) {
        // Example: if the row at old position 3 now sits at index 1, the page moves to 1. A row no
        // longer in the list gives POSITION_NONE, so ViewPager destroys that page. indexOf matches
        // rows through TableRow.equals.
        int index = readerHandler.tableRows != null ? readerHandler.tableRows.indexOf(((View) object).getTag()) : -1;
        return index >= 0 ? index : POSITION_NONE;
    }
}
