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
 * Downloads a JSON list from saveScrollFraction(), parses it with createParser() and shows it.
 * Parsed items are kept, so a recreated view reuses them without downloading again.
 */
public abstract class BibleListFragment<TItem> extends ListHandlerFragment {
    protected static String LOG_TAG = "BibleListFragment";

    protected BibleHandler bibleHandler;
    protected List<TItem> items = null;

    public BibleListFragment() {
        super();
    }


    public BibleListFragment(NavigationHandler navigationHandler) {
        super(navigationHandler);
        // The handler must be a BibleHandler or this cast throws. The no-argument constructor
        // leaves bibleHandler null.
        this.bibleHandler = (BibleHandler) navigationHandler;
    }

    protected abstract BibleListAdapter<TItem> createAdapter(ListHandlerFragment listHandlerFragment, List<TItem> items, BibleHandler bibleHandler);

    protected abstract String saveScrollFraction();


    @Override
    public int getLayoutId() {
        return R.layout.bible_menu_item;
    }

    private void setupAdapter() {
        BibleListAdapter<TItem> adapter = createAdapter(this,   items, bibleHandler);
        setListAdapter(adapter);
        showContent();

    }

    protected abstract ItemParser<TItem> createParser();

    private void onContentLoaded(String content) {
        // Empty content, a null parse result and an empty list all end in resetState.
        if (content == null || content.length() <= 0) {
            resetState();
        } else {
            ItemParser<TItem> parser = createParser();
            items = parser.parse(content);

            // Initialize the content
            if (items == null || items.size() <= 0) {
                resetState();
            } else {
                Log.i(LOG_TAG, Integer.toString(items.size()) +" items loaded");

                setupAdapter();
            }
        }
    }

    private void onLoadFailed() {
        resetState();
    }

    private void loadFromUrl(String url) {
        Log.i(LOG_TAG, "Loading book list: " + url);

        final BibleListFragment<TItem> bookFragment = this;
        DownloadCallback cb = new DownloadCallback() {
            @Override
            public void onFailure(Exception ex) {
                bookFragment.onLoadFailed();
            }

            @Override
            public void onResponse(byte[] b, int statusCode, Map<String, String> headers, boolean fromCache) {
                // An error status or a missing body takes the same path as a download exception.
                if (ResponseUtils.isErrorStatus(statusCode) || b == null) {
                    onFailure((Exception) null);
                } else {
                    // The bytes are decoded with the platform default charset.
                    bookFragment.onContentLoaded(new String(b));
                }
            }
        };

        ServiceLocator.createDownloader(cb).download(url);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // A download happens only while items is null. Otherwise the kept list is shown again and
        // the scroll position restored.
        if (items == null) {
            showLoading();
            loadFromUrl(saveScrollFraction());
        } else {
            setupAdapter();
            restoreScrollPosition();
        }
        return view;
    }
}
