/*
 * Loads the paged inbox feed and keeps the shared last-read time used for unread styling. loadData
 * resets to page 1 and declines to load when notifications are disabled; every request posts a
 * JSON body naming the current page. Page 1 goes through the base table handling, while later
 * pages, requested by loadMore, are parsed here and the list fragment is told to rebind its rows
 * and rebuild its footer. canLoadMore is set by each successful parse from whether the row count
 * grew. The read time lives in a static field mirrored to shared preferences.
 */
package com.lanmetra.thechurchapp.handlers.inbox;

import android.content.SharedPreferences;
import android.os.Parcel;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.ApiConfig;
import com.lanmetra.thechurchapp.handlers.common.BaseHandler;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.settings.SettingsHandler;
import com.lanmetra.thechurchapp.handlers.table.TableHandler;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.http.HttpConnectionOptions;

import java.util.Locale;
import java.util.Map;

public class InboxHandler extends TableHandler {
    private static final String TAG = "InboxHandler";

    public static final String JSON_VALUE = "inbox";

    private static final String INBOX_LAST_READ_TIME_KEY = "inbox_last_read_time";

    /**
     * Milliseconds from getTime; 0 until loaded or when nothing was saved, which InboxRowAdapter
     * treats as every row unread.
     */
    private static long lastReadTime;

    /**
     * Built lazily by getFragment and cleared by resetFragment so the next call creates a new one.
     */
    protected HandlerFragment fragment = null;

    public InboxHandler() {
        super();
        this.type = HandlerType.Inbox;
        this.handlerName = JSON_VALUE;
    }

    /**
     * Snapshot of the notifications setting taken by loadData; InboxListFragment reloads when the
     * current setting differs from it.
     */
    public boolean inboxEnabled = false;

    /**
     * One-based page written into the request body; loadMore raises it and a failed later page
     * lowers it again.
     */
    private int pageNumber = 1;
    /**
     * Row count after the previous successful parse, compared with the new count to set
     * canLoadMore.
     */
    private int prevItemCount = 0;
    public boolean canLoadMore = false;

    public static void loadSavedReadTime() {
        SharedPreferences pref = TheChurchApp.getPreferences();
        lastReadTime = pref.getLong(INBOX_LAST_READ_TIME_KEY, 0);
    }

    public static long getLastReadTime() {
        return lastReadTime;
    }

    /**
     * Stores the current time both in memory and in preferences; commit writes synchronously
     * before returning.
     */
    public static void saveReadTime() {
        lastReadTime = AppUtil.getCurrentDate().getTime();

        SharedPreferences pref = TheChurchApp.getPreferences();
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong(INBOX_LAST_READ_TIME_KEY, lastReadTime);
        editor.commit();
    }

    @Override
    public void FeedLoaded(String json, int responseCode, Map<String, String> responseHeaders, boolean isFromCache) {
        // Later pages skip super.FeedLoaded and are only parsed, then the fragment rebinds its
        // rows if its view still exists.
        if (pageNumber > 1) {
            parseJson(json);
            InboxListFragment fragment = (InboxListFragment) getFragment();
            if (fragment != null && fragment.getView() != null) {
                fragment.refreshAfterPageLoad();
            }
        } else {
            super.FeedLoaded(json, responseCode, responseHeaders, isFromCache);
        }
    }

    @Override
    public HandlerFragment getFragment() {
        if(fragment == null){
            fragment = new InboxListFragment(this);
        }

        return fragment;
    }

    @Override
    public HttpConnectionOptions getHttpURLConnectionOptions() {
        HttpConnectionOptions options = super.getHttpURLConnectionOptions();
        options.contentType = "application/json";
        // Page 3 gives the body {"items":{"page":3}}; Locale.US keeps the digits plain ASCII.
        options.body = String.format(Locale.US, "{\"items\":{\"page\":%d}}", pageNumber).getBytes();
        return options;
    }

    @Override
    public Class<?> getTargetActivityClass() { return InboxActivity.class; }

    @Override
    public boolean loadData() {
        // Every full load starts again from page 1; when disabled, the DISABLED state is shown and
        // false returned without any request.
        inboxEnabled = SettingsHandler.notificationsEnabled(null);
        pageNumber = 1;
        prevItemCount = 0;
        if (!inboxEnabled) {
            getFragment().showState(BaseHandler.ErrorState.DISABLED);
            return false;
        }

        return super.loadData(getFeedSource());
    }

    @Override
    public void loadDataFailed(BaseHandler.ErrorState errorState) {
        // A failure on a later page keeps the list already on screen; the page is asked for
        // again by the next "show more", whose button the rebuilt footer shows.
        if (pageNumber == 1) {
            super.loadDataFailed(errorState);
        } else {
            pageNumber--;
            InboxListFragment fragment = (InboxListFragment) getFragment();
            if (fragment != null && fragment.getView() != null) {
                fragment.refreshAfterPageLoad();
            }
        }
    }

    public void loadMore() {
        // Raised before the options are built so the body names the new page; calling loadFeed
        // directly leaves pageNumber and prevItemCount untouched.
        pageNumber++;
        ApiConfig.getInstance().loadFeed(this.getFeedSource(), this.getHandlerName(), this, this.getHttpURLConnectionOptions());
    }

    @Override
    protected void onParseCompleted() {
        // A null or empty row list shows the EMPTY state instead of running the base completion.
        if (tableRows == null || tableRows.size() <= 0) {
            getFragment().showState(BaseHandler.ErrorState.EMPTY);
        } else {
            super.onParseCompleted();
        }
    }

    @Override
    public boolean parseJson(String json) {
        boolean result = super.parseJson(json);
        if (result) {
            // E.g. a first parse of 20 rows from 0 sets canLoadMore true and prevItemCount 20; a
            // later parse still at 20 sets it false, which hides the footer.
            canLoadMore = tableRows != null && prevItemCount < tableRows.size();
            if (tableRows != null) prevItemCount = tableRows.size();
        }
        return result;
    }

    @Expose
    public String settingsUrl = null;

    @Override
    public void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        this.settingsUrl = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.settingsUrl);
    }

    @Override
    public void resetFragment() {
        fragment = null;
    }
}
