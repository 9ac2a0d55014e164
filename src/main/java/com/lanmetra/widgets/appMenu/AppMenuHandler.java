package com.lanmetra.widgets.appMenu;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.api.ApiConfig;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.CacheManager;
import com.lanmetra.util.ServiceLocator;
import com.lanmetra.util.http.DownloadCallback;
import com.lanmetra.util.http.HttpConnectionOptions;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A menu of the current app: the side menu ("app_menu") or the action bar's overflow menu
 * ("kebab_menu"), named by feedCacheKey. Its feed is <server>apps/<KEY>/<feedCacheKey>, JSON like
 * a list: {"header":{…},"items":[rows…]}. Both feeds are loaded with the app (loadMenus), so that
 * a menu has its rows at once.
 */
public class AppMenuHandler extends NavigationHandler {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final String[] MENUS = { "app_menu", "kebab_menu" };
    // The last copy of each menu feed, by URL.
    private static final Map<String, String> loadedFeeds = new HashMap<>();

    @Expose
    @SerializedName("items")
    public List<TableRow> rows;

    public AppMenuHandler() {
        super();
        type = HandlerType.AppMenu;
        feedCacheKey = "app_menu";
    }

    private static String getFeedUrl(ApplicationInstance appInstance, String menu) {
        return String.format(Locale.US, "%sapps/%s/%s", ApiConfig.getServerUrl(), appInstance.getAppKey(), menu);
    }

    /**
     * Loads the app's menu feeds, then runs done (whether they loaded or not).
     */
    public static void loadMenus(final ApplicationInstance appInstance, final Runnable done) {
        final int[] pending = { MENUS.length };
        for (String menu : MENUS) {
            final String url = getFeedUrl(appInstance, menu);
            ServiceLocator.createDownloader(new DownloadCallback() {
                @Override
                public void onResponse(byte[] data, int statusCode, Map<String, String> headers, boolean fromCache) {
                    if (statusCode < 400 && data != null) {
                        loadedFeeds.put(url, new String(data, UTF8));
                    }
                    finished();
                }

                @Override
                public void onNotModified(byte[] data, Map<String, String> headers) {
                    finished();
                }

                @Override
                public void onFailure(Exception e) {
                    finished();
                }

                private void finished() {
                    if (--pending[0] == 0) {
                        done.run();
                    }
                }
            }).download(url, null, new HttpConnectionOptions());
        }
    }

    @Override
    public String getFeedSource() {
        if (feedUri != null) {
            return feedUri.toString();
        }
        return getFeedUrl(ApplicationInstance.getCurrentInstance(), feedCacheKey);
    }

    /**
     * Fills rows and header at once from the copy loaded with the app (or the HTTP cache); without
     * one the feed is requested into this handler.
     */
    @Override
    public boolean loadData() {
        String url = getFeedSource();
        String json = loadedFeeds.get(url);
        if (json == null) {
            byte[] cached = CacheManager.INSTANCE.getCachedData(url, "GET");
            json = cached != null ? new String(cached, UTF8) : null;
        }
        if (json == null) {
            return super.loadData(url);
        }

        parseJson(json);
        dataState = DataState.DOWNLOAD_COMPLETE;
        return true;
    }
}
