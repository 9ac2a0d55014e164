package com.lanmetra.widgets.appMenu;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.api.ApiConfig;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.CacheManager;

import java.nio.charset.Charset;
import java.util.List;
import java.util.Locale;

/**
 * A menu of the current app: the side menu ("app_menu") or the action bar's overflow menu
 * ("kebab_menu"), named by feedCacheKey. Its feed is <server>apps/<KEY>/<feedCacheKey>, JSON like
 * a list: {"header":{…},"items":[rows…]}.
 */
public class AppMenuHandler extends NavigationHandler {
    @Expose
    @SerializedName("items")
    public List<TableRow> rows;

    public AppMenuHandler() {
        super();
        type = HandlerType.AppMenu;
        feedCacheKey = "app_menu";
    }

    @Override
    public String getFeedSource() {
        if (feedUri != null) {
            return feedUri.toString();
        }
        return String.format(Locale.US, "%sapps/%s/%s", ApiConfig.getServerUrl(),
                ApplicationInstance.getCurrentInstance().getAppKey(), feedCacheKey);
    }

    /**
     * Fills rows and header at once from the cached copy of the feed. The feed is requested again
     * either way: without a cached copy into this handler, else into another one, so that the rows
     * a menu shows stay as they are and the next menu gets the fresh copy.
     */
    @Override
    public boolean loadData() {
        String url = getFeedSource();
        byte[] cached = CacheManager.INSTANCE.getCachedData(url, "GET");
        if (cached == null) {
            return super.loadData(url);
        }

        parseJson(new String(cached, Charset.forName("UTF-8")));
        dataState = DataState.DOWNLOAD_COMPLETE;
        AppMenuHandler refresh = new AppMenuHandler();
        refresh.feedCacheKey = feedCacheKey;
        refresh.loadData(url);
        return true;
    }
}
