package com.lanmetra.thechurchapp.api;

import android.os.Build;
import android.util.Log;
import android.util.Pair;

import com.lanmetra.thechurchapp.ApplicationStructure;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.auth.AuthHandler;
import com.lanmetra.thechurchapp.dataObjects.AppLoadContext;
import com.lanmetra.thechurchapp.ecclesiahollywood.R;
import com.lanmetra.thechurchapp.handlers.app.AppHandler;
import com.lanmetra.thechurchapp.handlers.common.BaseHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.favorites.FavoriteType;
import com.lanmetra.thechurchapp.handlers.favorites.FavoritesManager;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ResponseUtils;
import com.lanmetra.util.ServiceLocator;
import com.lanmetra.util.StringUtil;
import com.lanmetra.util.http.DownloadCallback;
import com.lanmetra.util.http.HttpConnectionOptions;
import com.lanmetra.util.http.HttpHeader;
import com.lanmetra.widgets.appMenu.AppMenuHandler;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The app's entry point to its server: the server address, the app key, the build flags, the
 * home app and the loading of apps and feeds.
 *
 * App setup: GET {server}apps/{KEY}/setup, a JSON object; every key is optional:
 * <pre>
 *   "title"            String   app title
 *   "is_sub_app"       boolean  opened in SubAppMainActivity
 *   "is_container_app" boolean  a network app that launches other apps
 *   "display_options"  object   DisplayOptions (showBottomBar, showTopBar, style, colors)
 *   "constants"        object   app constants: giving_url, website_url, metrics_url,
 *                               feedback_url, update_url, ...
 *   "favorites_url"    String   favorites service (favorites also need an auth provider)
 *   "search_url"       String   search page
 *   "push_token_url"   String   push registration
 *   "auth_url"         String   token exchange of the auth providers
 *   "auth_providers"   [String] provider ids: "facebook", "google"
 *   "guest_token"      String   sent as "Authorization: Bearer ..." when no user token applies
 *   "states"           object   NavigationItemStates (e.g. the loading item)
 * </pre>
 * Structure: GET {server}apps/{KEY}/structure, XML {@code <structure>} or JSON {"items":[...]}.
 * Then the menus: GET {server}apps/{KEY}/app_menu and kebab_menu (AppMenuHandler), if served.
 * Feed URLs that are not absolute are taken relative to the server URL.
 */
public class ApiConfig {
    private static final String TAG = "ApiConfig";
    public static final String APP_KEY = "ECCLESIAHOLLYWOOD";
    private static final String PREF_HOME_APP_KEY = "home_app_key";
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private static ApiConfig instance = null;
    private static String serverUrl = null;
    private static Boolean appUtilityEnabled = null;
    private static String sessionHomeAppKey = null;
    private static boolean sessionHomeAppKeyRead = false;

    public static synchronized ApiConfig getInstance() {
        if (instance == null) {
            instance = new ApiConfig();
        }
        return instance;
    }

    // MARK - Server and build settings

    public static String getServerUrl() {
        if (serverUrl == null) {
            setServerUrl(TheChurchApp.getAppContext().getString(R.string.server_url));
        }
        return serverUrl;
    }

    public static void setServerUrl(String url) {
        serverUrl = url != null && !url.endsWith("/") ? url + "/" : url;
    }

    /**
     * Absolute URLs are returned unchanged; others are resolved against the server URL.
     */
    public static String resolveUrl(String url) {
        if (url == null || url.startsWith("http://") || url.startsWith("https://")) {
            return url;
        }
        try {
            return new URL(new URL(getServerUrl()), url).toString();
        } catch (IOException e) {
            return url;
        }
    }

    private static String getAppUrl(ApplicationInstance appInstance, String document) {
        return String.format("%sapps/%s/%s", getServerUrl(), appInstance.getAppKey(), document);
    }

    public static String getAppKey() {
        return APP_KEY;
    }

    public static boolean isAppUtilityEnabled() {
        if (appUtilityEnabled != null) {
            return appUtilityEnabled;
        }
        return TheChurchApp.getAppContext().getResources().getBoolean(R.bool.app_utility_enabled);
    }

    /**
     * Lets the start command and the tests turn the app utility on or off; null goes back to the
     * build setting.
     */
    public static void setAppUtilityEnabled(Boolean enabled) {
        appUtilityEnabled = enabled;
    }

    /**
     * A build that is not the app utility shows its own app only.
     */
    public static boolean isSingleApp() {
        return !isAppUtilityEnabled();
    }

    public static boolean isPushNotificationsDisabled() {
        return TheChurchApp.getAppContext().getResources().getBoolean(R.bool.push_notifications_disabled);
    }

    public static String getFeedbackUrl() {
        return resolveUrl(ApplicationInstance.getRootInstance().getConstant("feedback_url"));
    }

    public String getUpdateUrl() {
        return resolveUrl(ApplicationInstance.getRootInstance().getConstant("update_url"));
    }

    // MARK - Home app (kept in preferences)

    /**
     * The home app key as it was when this process first asked for it.
     */
    public static String getSessionHomeAppKey() {
        if (!sessionHomeAppKeyRead) {
            sessionHomeAppKey = getHomeAppKey();
            sessionHomeAppKeyRead = true;
        }
        return sessionHomeAppKey;
    }

    private static String getHomeAppKey() {
        return TheChurchApp.getPreferences().getString(PREF_HOME_APP_KEY, null);
    }

    public static boolean isHomeAppSet() {
        return getHomeAppKey() != null;
    }

    public static boolean isHomeApp(AppHandler appHandler) {
        return appHandler != null && appHandler.appKey != null && appHandler.appKey.equalsIgnoreCase(getHomeAppKey());
    }

    public static void setHomeApp(AppHandler appHandler) {
        if (appHandler == null || appHandler.appKey == null) {
            return;
        }
        TheChurchApp.getPreferences().edit().putString(PREF_HOME_APP_KEY, appHandler.appKey.toUpperCase()).apply();
    }

    /**
     * Also favorites the app (with is_home), so the favorites service keeps the new home.
     */
    public static void setHomeInstance(ApplicationInstance appInstance) {
        setHomeApp(appInstance);
        if (ApplicationInstance.getRootInstance().isFavoritesEnabled()) {
            FavoritesManager.getInstance().getHandler(FavoriteType.APPS).add(appInstance);
        }
    }

    // MARK - Debug

    public static ArrayList<Pair<String, String>> getDebugInfo() {
        ApplicationInstance current = ApplicationInstance.getCurrentInstance();
        ArrayList<Pair<String, String>> info = new ArrayList<>();
        info.add(Pair.create("App Key", APP_KEY));
        info.add(Pair.create("Current App", current.getAppKey()));
        info.add(Pair.create("Home App", getHomeAppKey()));
        info.add(Pair.create("Server", getServerUrl()));
        info.add(Pair.create("Version", "3.10.0"));
        info.add(Pair.create("Session", TheChurchApp.getSessionId()));
        info.add(Pair.create("Install Id", AppUtil.getUserInstallId()));
        info.add(Pair.create("Device", Build.MODEL + " (Android " + Build.VERSION.RELEASE + ")"));
        info.add(Pair.create("App Utility", Boolean.toString(isAppUtilityEnabled())));
        TheChurchApp.addAnalyticsParams(info);
        return info;
    }

    public static String getDebugText() {
        StringBuilder text = new StringBuilder();
        for (Pair<String, String> pair : getDebugInfo()) {
            text.append(pair.first).append(": ").append(pair.second).append('\n');
        }
        return text.toString();
    }

    // MARK - Loading

    /**
     * Gets or creates the instance for the key, makes it current, loads its setup and then its
     * structure. A null key loads this build's app.
     */
    public void loadApp(String appKey, final AppLoadListener listener) {
        final ApplicationInstance appInstance = ApplicationInstance.getInstance(appKey != null ? appKey : APP_KEY);
        ServiceLocator.INSTANCE.getHolder().setCurrentInstance(appInstance);

        download(getAppUrl(appInstance, "setup"), new BodyCallback() {
            @Override
            void onBody(String body) {
                try {
                    appInstance.parseSetup(body);
                } catch (Exception e) {
                    onError(e);
                    return;
                }
                loadStructure(appInstance, listener);
            }

            @Override
            void onError(Exception e) {
                notifyFailed(listener, appInstance, AppLoadContext.Setup, e);
            }
        });
    }

    private void loadStructure(final ApplicationInstance appInstance, final AppLoadListener listener) {
        download(getAppUrl(appInstance, "structure"), new BodyCallback() {
            @Override
            void onBody(String body) {
                try {
                    ApplicationStructure structure = appInstance.getStructure();
                    if (StringUtil.isXml(body)) {
                        structure.getParser().parse(body, structure);
                    } else {
                        structure.createGsonBuilder().create().fromJson(body, ApplicationStructure.class);
                    }
                } catch (Exception e) {
                    onError(e);
                    return;
                }
                // The app's menus come with it, so that they show their rows at once.
                AppMenuHandler.loadMenus(appInstance, new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onAppInstanceReady(appInstance);
                            listener.onInstanceLoaded(appInstance);
                        }
                    }
                });
            }

            @Override
            void onError(Exception e) {
                notifyFailed(listener, appInstance, AppLoadContext.Structure, e);
            }
        });
    }

    /**
     * Loads the setup again (e.g. for a new guest token); the listener, if any, hears
     * onAppUpdated or the Setup failure.
     */
    public void loadSetup(final ApplicationInstance appInstance, final AppLoadListener listener) {
        download(getAppUrl(appInstance, "setup"), new BodyCallback() {
            @Override
            void onBody(String body) {
                try {
                    appInstance.parseSetup(body);
                } catch (Exception e) {
                    onError(e);
                    return;
                }
                if (listener != null) {
                    listener.onAppUpdated(appInstance);
                }
            }

            @Override
            void onError(Exception e) {
                notifyFailed(listener, appInstance, AppLoadContext.Setup, e);
            }
        });
    }

    private static void notifyFailed(AppLoadListener listener, ApplicationInstance appInstance, AppLoadContext context, Exception e) {
        Log.w(TAG, String.format("Loading %s of %s failed: %s", context, appInstance.getAppKey(), e));
        if (listener != null) {
            listener.onAppLoadFailed(appInstance, context, e);
            listener.onInstanceLoadFailed(appInstance, context, e);
        }
    }

    /**
     * Setup and structure may come from the HTTP cache, so a loaded app also opens offline.
     */
    private static void download(String url, BodyCallback callback) {
        HttpConnectionOptions options = new HttpConnectionOptions();
        options.useCache = true;
        ServiceLocator.createDownloader(callback).download(url, null, options);
    }

    /**
     * Loads a handler's feed and hands the response to target.FeedLoaded, or the error to
     * target.FeedLoadError. A handler with an auth provider sends that provider's token.
     */
    public void loadFeed(String feedSource, String handlerName, final BaseHandler target, HttpConnectionOptions options) {
        String url = resolveUrl(feedSource);
        Log.d(TAG, String.format("Loading %s feed %s", handlerName, url));

        List<HttpHeader> headers = null;
        if (target instanceof NavigationHandler && ((NavigationHandler) target).authProviderId != null) {
            headers = getAuthHeaders(((NavigationHandler) target).authProviderId);
        }

        ServiceLocator.createDownloader(new DownloadCallback() {
            @Override
            public void onResponse(byte[] data, int statusCode, Map<String, String> responseHeaders, boolean fromCache) {
                target.FeedLoaded(data != null ? new String(data, UTF8) : null, statusCode, responseHeaders, fromCache);
            }

            @Override
            public void onNotModified(byte[] data, Map<String, String> responseHeaders) {
                target.FeedLoaded(data != null ? new String(data, UTF8) : null, 304, responseHeaders, true);
            }

            @Override
            public void onFailure(Exception e) {
                target.FeedLoadError(e);
            }
        }).download(url, headers, options != null ? options : new HttpConnectionOptions());
    }

    /**
     * The Authorization header of the signed-in provider with this id (any provider when the id
     * is null), looked up in the current and then the root app; null when no token is held.
     */
    static List<HttpHeader> getAuthHeaders(String providerId) {
        ApplicationInstance[] instances = { ApplicationInstance.getCurrentInstance(), ApplicationInstance.getRootInstance() };
        for (ApplicationInstance appInstance : instances) {
            for (AuthHandler authHandler : appInstance.getAuthManager().getAuthHandlers()) {
                if ((providerId == null || providerId.equals(authHandler.providerId)) && authHandler.getToken() != null) {
                    List<HttpHeader> headers = new ArrayList<>();
                    headers.add(new HttpHeader("Authorization", authHandler.getAuthorizationHeader()));
                    return headers;
                }
            }
        }
        return null;
    }

    /**
     * Success bodies go to onBody (as UTF-8 text); failures and error statuses to onError.
     */
    private abstract static class BodyCallback extends DownloadCallback {
        abstract void onBody(String body);

        abstract void onError(Exception e);

        @Override
        public void onResponse(byte[] data, int statusCode, Map<String, String> headers, boolean fromCache) {
            if (ResponseUtils.isError(statusCode)) {
                onError(new IOException("HTTP status " + statusCode));
            } else {
                onBody(data != null ? new String(data, UTF8) : "");
            }
        }

        @Override
        public void onNotModified(byte[] data, Map<String, String> headers) {
            onBody(data != null ? new String(data, UTF8) : "");
        }

        @Override
        public void onFailure(Exception e) {
            onError(e);
        }
    }
}
