/*
 * Base for the book and chapter pickers: subclasses supply the URL, parser and adapter, and this
 * class runs the download, switches between loading, error and content states, and binds the
 * parsed items. The shared BibleHandler comes from the NavigationHandler given to the constructor,
 * which is cast, so only a BibleHandler may be passed. Click handling is left to subclasses, which
 * read the items list by position.
 */
package com.lanmetra.thechurchapp.handlers.bible;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanmetra.thechurchapp.ecclesiahollywood.R;
import com.lanmetra.thechurchapp.handlers.common.ListHandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.ResponseUtils;
import com.lanmetra.util.ServiceLocator;
import com.lanmetra.util.http.DownloadCallback;

import java.util.List;
import java.util.Map;

/**
 * Downloads a JSON list from getListUrl(), parses it with createParser() and shows it.
 * Parsed items are kept, so a recreated view reuses them without downloading again.
 */
public abstract class BibleListFragment<TItem> extends ListHandlerFragment {
    protected static String LOG_TAG = "BibleListFragment";

    protected BibleHandler bibleHandler;
    /**
     * null means nothing is loaded yet, and onCreateView downloads only in that case.
     * onContentLoaded assigns it before checking the parse result.
     */
    protected List<TItem> items = null;

    public BibleListFragment() {
        super();
    }


    /**
     * The no-argument constructor leaves bibleHandler null; only this one sets it.
     */
    public BibleListFragment(NavigationHandler navigationHandler) {
        super(navigationHandler);
        this.bibleHandler = (BibleHandler) navigationHandler;
    }

    protected abstract BibleListAdapter<TItem> createAdapter(ListHandlerFragment listHandlerFragment, List<TItem> items, BibleHandler bibleHandler);

    protected abstract String getListUrl();


    @Override
    public int getLayoutId() {
        // The fragment's own layout, distinct from the per-row layout that subclasses return from
        // getRowLayoutId.
        return R.layout.bible_menu_item;
    }

    private void setupAdapter() {
        BibleListAdapter<TItem> adapter = createAdapter(this,   items, bibleHandler);
        setListAdapter(adapter);
        showContent();

    }

    protected abstract ItemParser<TItem> createParser();

    private void onContentLoaded(String content) {
        // Empty content, a null parse result and an empty list all end in showGeneralError.
        if (content == null || content.length() <= 0) {
            showGeneralError();
        } else {
            ItemParser<TItem> parser = createParser();
            items = parser.parse(content);

            // Initialize the content
            if (items == null || items.size() <= 0) {
                showGeneralError();
            } else {
                Log.i(LOG_TAG, Integer.toString(items.size()) +" items loaded");

                setupAdapter();
            }
        }
    }

    private void onLoadFailed() {
        showGeneralError();
    }

    private void loadFromUrl(String url) {
        Log.i(LOG_TAG, "Loading book list: " + url);

        final BibleListFragment<TItem> listFragment = this;
        DownloadCallback callback = new DownloadCallback() {
            @Override
            public void onFailure(Exception ex) {
                listFragment.onLoadFailed();
            }

            @Override
            public void onResponse(byte[] data, int statusCode, Map<String, String> headers, boolean fromCache) {
                // Statuses that ResponseUtils marks as errors and missing bodies both take the
                // onFailure path with a null exception, so every failure shows the same general
                // error.
                if (ResponseUtils.isErrorStatus(statusCode) || data == null) {
                    onFailure(null);
                } else {
                    // The bytes are decoded with the platform default charset.
                    listFragment.onContentLoaded(new String(data));
                }
            }
        };

        ServiceLocator.createDownloader(callback).download(url);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // showLoading comes before the request, so the loading state stays visible until a
        // callback replaces it with content or an error.
        if (items == null) {
            showLoading();
            loadFromUrl(getListUrl());
        } else {
            setupAdapter();
            restoreScrollPosition();
        }
        return view;
    }
}
