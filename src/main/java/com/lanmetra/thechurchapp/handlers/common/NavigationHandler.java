/*
 * Maps handler names to handler classes through a static registry, builds handlers from a name and
 * feed URL or from the query of an app link, and opens them by starting an activity. createHandler
 * picks the class by the first word of a name, and getTypeName maps a handler back to a name for
 * its JSON "type". navigate builds the intent from getIntent, which parcels the handler and adds
 * its String extras, unless the handler was forced external. Load, parse and failure callbacks are
 * passed on to the fragment from getFragment, which is null by default, so only subclasses that
 * keep a fragment see them.
 */
package com.lanmetra.thechurchapp.handlers.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.ApplicationStructure;
import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.dataObjects.Header;
import com.lanmetra.thechurchapp.ecclesiahollywood.R;
import com.lanmetra.thechurchapp.handlers.app.AppHandler;
import com.lanmetra.thechurchapp.handlers.appDetail.AppDetailHandler;
import com.lanmetra.thechurchapp.handlers.bible.BibleHandler;
import com.lanmetra.thechurchapp.handlers.browser.BrowserContentHandler;
import com.lanmetra.thechurchapp.handlers.browser.BrowserHandler;
import com.lanmetra.thechurchapp.handlers.detail.MediaDetailHandler;
import com.lanmetra.thechurchapp.handlers.feedback.FeedbackHandler;
import com.lanmetra.thechurchapp.handlers.inbox.InboxDetailHandler;
import com.lanmetra.thechurchapp.handlers.inbox.InboxHandler;
import com.lanmetra.thechurchapp.handlers.location.LocationsHandler;
import com.lanmetra.thechurchapp.handlers.locationSettings.LocationSettingsHandler;
import com.lanmetra.thechurchapp.handlers.more.MoreHandler;
import com.lanmetra.thechurchapp.handlers.notification.NotificationHandler;
import com.lanmetra.thechurchapp.handlers.pdf.PDFHandler;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistHandler;
import com.lanmetra.thechurchapp.handlers.reader.ReaderHandler;
import com.lanmetra.thechurchapp.handlers.rss.RssHandler;
import com.lanmetra.thechurchapp.handlers.settings.SettingsHandler;
import com.lanmetra.thechurchapp.handlers.subtabs.SubtabsHandler;
import com.lanmetra.thechurchapp.handlers.system.EmailHandler;
import com.lanmetra.thechurchapp.handlers.system.PhoneHandler;
import com.lanmetra.thechurchapp.handlers.table.CarouselContentHandler;
import com.lanmetra.thechurchapp.handlers.table.CarouselTableHandler;
import com.lanmetra.thechurchapp.handlers.table.TableHandler;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.thechurchapp.media.MediaDownloadsHandler;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.StringUtil;
import com.lanmetra.widgets.appMenu.AppMenuHandler;
import com.lanmetra.widgets.showcase.PromptHandler;
import com.lanmetra.widgets.showcase.ShowcaseContentHandler;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A handler the user can navigate to: it is made from a name (CreateHandler) or from JSON
 * (NavigationHandlerAdapter), shows its data in getFragment() and is opened through getIntent(),
 * by default in FragmentHostActivity with the handler parcelled under "keyHandlerParcel".
 */
public class NavigationHandler extends BaseHandler {
    /**
     * Passed to StringUtil.toUri in CreateHandler.
     */
    private static final String TAG = "NavigationHandler";

    /**
     * The same key the host activity has to read back, so renaming it breaks every screen opened
     * through getIntent.
     */
    public static final String KEY_HANDLER_PARCEL = "keyHandlerParcel";

    @Expose
    public Header header;

    /**
     * Passed on as String extras of the intent.
     */
    protected Map<String, String> extras = new HashMap<>();

    /**
     * Handlers to open, after home, when the screen of this handler is finished.
     */
    @Expose
    public BackNavigation backNavigation;

    /**
     * Written to and read from the parcel, so it survives the handler being sent in an intent or
     * copied.
     */
    protected String shortUrl;

    /**
     * Not part of writeToParcel, so it holds only for this instance and not for one rebuilt from a
     * parcel or made by copy.
     */
    private boolean externalForced = false;

    public NavigationHandler() {
        super();
    }

    /**
     * The list is parcelled as typed NavigationHandlers; getLastNavigationHandler gives null on an
     * empty list instead of throwing.
     */
    public static class BackNavigation extends ArrayList<NavigationHandler> {
        public NavigationHandler getLastNavigationHandler() {
            return isEmpty() ? null : get(size() - 1);
        }
    }

    /*************************************/
    /************* REGISTRY **************/
    /*************************************/

    private static final class Entry {
        /**
         * The name as registered, with its case; it is also the default feed cache key and the
         * name getTypeName returns.
         */
        final String name;
        final Class<? extends BaseHandler> handlerClass;
        final HandlerType type;
        /** BrowserHandler style; such handlers show their link as content. */
        final String browserStyle;

        /**
         * browserStyle is null for every entry that is not a BrowserHandler.
         */
        Entry(String name, Class<? extends BaseHandler> handlerClass, HandlerType type, String browserStyle) {
            this.name = name;
            this.handlerClass = handlerClass;
            this.type = type;
            this.browserStyle = browserStyle;
        }
    }

    /**
     * Handler names by their lower-case first word.
     */
    private static final Map<String, Entry> REGISTRY = new LinkedHashMap<>();

    /**
     * Keys are lower-cased with Locale.US so lookups do not depend on the device locale; a second
     * put of the same key replaces the first entry.
     */
    private static void register(String name, Class<? extends BaseHandler> handlerClass, HandlerType type, String browserStyle) {
        REGISTRY.put(name.toLowerCase(Locale.US), new Entry(name, handlerClass, type, browserStyle));
    }

    /**
     * The key is the constant's name lower-cased, e.g. AppDetail is found under "appdetail" and
     * stored with name "AppDetail".
     */
    private static void register(HandlerType type, Class<? extends BaseHandler> handlerClass) {
        register(type.name(), handlerClass, type, null);
    }

    static {
        // Names the app uses.
        register("home", ApplicationStructure.class, HandlerType.Home, null);
        // Insertion order matters: getTypeName walks the map in this order and returns the first
        // entry whose class matches.
        register("app", AppHandler.class, HandlerType.App, null);
        register("list", TableHandler.class, HandlerType.List, null);
        // Both names make a PlaylistHandler and differ only in the type set on the handler.
        register("audio", PlaylistHandler.class, HandlerType.PlayAudio, null);
        register("video", PlaylistHandler.class, HandlerType.PlayVideo, null);
        register("settings", SettingsHandler.class, HandlerType.Settings, null);
        register("inbox", InboxHandler.class, HandlerType.Inbox, null);
        register("pdf", PDFHandler.class, HandlerType.PDF, null);
        // The three browser names preset the style JSON; "browser" and "internalBrowser" behave
        // the same.
        register("browser", BrowserHandler.class, HandlerType.Browser, "internal");
        register("internalBrowser", BrowserHandler.class, HandlerType.Browser, "internal");
        register("externalBrowser", BrowserHandler.class, HandlerType.Browser, "external");
        register("feedback", FeedbackHandler.class, HandlerType.Feedback, null);
        register("locationSettings", LocationSettingsHandler.class, HandlerType.LocationSettings, null);
        register("mediaDownloads", MediaDownloadsHandler.class, HandlerType.MediaDownloads, null);

        // The others go by their type's name.
        register(HandlerType.AppDetail, AppDetailHandler.class);
        register(HandlerType.AppMenu, AppMenuHandler.class);
        register(HandlerType.Bible, BibleHandler.class);
        register(HandlerType.BrowserContent, BrowserContentHandler.class);
        register(HandlerType.Carousel, CarouselTableHandler.class);
        register(HandlerType.CarouselContent, CarouselContentHandler.class);
        register(HandlerType.Email, EmailHandler.class);
        register(HandlerType.InboxDetail, InboxDetailHandler.class);
        register(HandlerType.ItemContent, ItemContentHandler.class);
        register(HandlerType.Locations, LocationsHandler.class);
        register(HandlerType.MediaDetail, MediaDetailHandler.class);
        register(HandlerType.MoreInfo, MoreHandler.class);
        register(HandlerType.Notification, NotificationHandler.class);
        register(HandlerType.Phone, PhoneHandler.class);
        register(HandlerType.Prompt, PromptHandler.class);
        register(HandlerType.Reader, ReaderHandler.class);
        register(HandlerType.RSSList, RssHandler.class);
        register(HandlerType.Showcase, ShowcaseContentHandler.class);
        register(HandlerType.SubTabs, SubtabsHandler.class);
    }

    /**
     * Blank or null names give null instead of a lookup.
     */
    private static Entry findEntry(String name) {
        if (name == null || name.trim().length() == 0) {
            return null;
        }
        // Only the first whitespace-separated word is the key: "  Audio  3 " trims to "Audio  3",
        // splits to "Audio", and "audio" finds the PlaylistHandler entry.
        return REGISTRY.get(name.trim().split("\\s+")[0].toLowerCase(Locale.US));
    }

    /**
     * A new handler for the name, or null for a name not in the registry. The first word picks
     * the class; the whole (trimmed) name is kept, e.g. "audio 3" (track 3).
     */
    static BaseHandler createHandler(String name) {
        Entry entry = findEntry(name);
        if (entry == null) {
            return null;
        }

        BaseHandler handler;
        try {
            // Needs a public no-argument constructor in the registered class; a failure here is a
            // programming error, so it is rethrown unchecked.
            handler = entry.handlerClass.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create handler " + entry.handlerClass.getName(), e);
        }

        // The whole trimmed name is kept, so "audio 3" keeps its "3" while its class came from
        // "audio".
        handler.handlerName = name.trim();
        handler.type = entry.type;
        // A constructor may set its own cache key; otherwise the registered name is used, so
        // "audio 3" gets "audio".
        if (handler.feedCacheKey == null) {
            handler.feedCacheKey = entry.name;
        }
        // Browser handlers get their style, e.g. {"style":"external"}, through the same JSON parse
        // the feed uses.
        if (entry.browserStyle != null) {
            JsonObject preset = new JsonObject();
            preset.addProperty("style", entry.browserStyle);
            handler.parseJson(preset.toString());
        }
        return handler;
    }

    /**
     * The JSON "type" of a handler: its own name when that gives its class (e.g. "audio 3"), else
     * the name of the registry entry for its class.
     */
    static String getTypeName(BaseHandler handler) {
        // If the handler's own name resolves to its class, that name is the type, e.g. "video 2"
        // stays "video 2".
        Entry entry = findEntry(handler.handlerName);
        if (entry != null && entry.handlerClass == handler.getClass()) {
            return handler.handlerName;
        }
        // Otherwise the first registered entry for the class wins: a PlaylistHandler with no
        // usable name gives "audio", a BrowserHandler gives "browser".
        for (Entry candidate : REGISTRY.values()) {
            if (candidate.handlerClass == handler.getClass()) {
                return candidate.name;
            }
        }
        // No entry has this class, so the stored name, possibly null, is returned as it is.
        return handler.handlerName;
    }

    /**
     * The handler for name with its feed at url; null when the name is unknown or names no
     * navigation handler.
     */
    public static NavigationHandler CreateHandler(String name, String url) {
        // Names for handlers that are not NavigationHandlers return null here as well as unknown
        // names.
        BaseHandler handler = createHandler(name);
        if (!(handler instanceof NavigationHandler)) {
            return null;
        }

        NavigationHandler navigationHandler = (NavigationHandler) handler;
        navigationHandler.feedUri = StringUtil.toUri(TAG, url);

        // Cannot be null here, since createHandler returned a handler for the same name.
        Entry entry = findEntry(name);
        // Browser handlers also get the URL as contentUrl, so the link they show is the one given;
        // with a null url only the feed URI is set.
        if (entry.browserStyle != null && url != null) {
            JsonObject content = new JsonObject();
            content.addProperty("contentUrl", url);
            navigationHandler.parseJson(content.toString());
        }
        return navigationHandler;
    }

    public static NavigationHandler CreateHandler(String name, Uri uri) {
        return CreateHandler(name, uri != null ? uri.toString() : null);
    }

    public static NavigationHandler CreateHandler(String name, URL url) {
        return CreateHandler(name, url != null ? url.toString() : null);
    }

    /*************************************/
    /************ NAVIGATION *************/
    /*************************************/

    public static void navigate(String handlerName, String url, Context context) {
        // Unknown names do nothing, with no error shown.
        NavigationHandler handler = CreateHandler(handlerName, url);
        if (handler != null) {
            handler.navigate(context);
        }
    }

    public static void navigate(TableRow row, Context context) {
        // Rows whose handler cannot be navigated to are ignored.
        BaseHandler handler = row.getHandler();
        if (handler instanceof NavigationHandler) {
            ((NavigationHandler) handler).navigate(context);
        }
    }

    public static void navigateOrShowError(NavigationHandler handler, Context context) {
        navigateOrShowError(handler, context, R.string.error_content_is_unavailable, 0);
    }

    /**
     * Without a handler the error text is toasted instead.
     */
    public static void navigateOrShowError(NavigationHandler handler, Context context, int errorStringResId, int intentFlags) {
        // The error text comes from the given string resource, so context must not be null even
        // without a handler.
        if (handler == null) {
            AppUtil.showToast(context, context.getString(errorStringResId));
            return;
        }

        handler.navigate(context, intentFlags, 0);
    }

    public void navigate(Context context) {
        navigate(context, 0, 0);
    }

    /**
     * Starts the intent of this handler with the given intent flags added. A handler forced
     * external opens its link in the outside viewer instead.
     */
    public void navigate(Context context, int flags, int customFlags) {
        Intent intent;
        // With no request URI a forced-external handler falls back to its normal intent.
        if (externalForced && getRequestUri() != null) {
            intent = new Intent(Intent.ACTION_VIEW, getRequestUri());
            // Starting an activity from a non-Activity context needs a new task.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
        } else {
            intent = getIntent(context);
        }

        // Only reached when a subclass's getIntent returns null; nothing is started then.
        if (intent == null) {
            return;
        }

        // The caller's flags are added on top of any NEW_TASK flag set above.
        intent.addFlags(flags);
        context.startActivity(intent);
    }

    public Intent getIntent(Context context) {
        // The whole handler is parcelled into the intent, so every field the target screen needs
        // must be written in writeToParcel.
        Intent intent = new Intent(context, getTargetActivityClass());
        intent.putExtra(KEY_HANDLER_PARCEL, this);
        // Extras are put after the handler parcel, so an extra with the key KEY_HANDLER_PARCEL
        // would replace the handler.
        for (Map.Entry<String, String> extra : extras.entrySet()) {
            intent.putExtra(extra.getKey(), extra.getValue());
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    public Class<?> getTargetActivityClass() {
        return FragmentHostActivity.class;
    }

    /**
     * The URI the handler opens.
     */
    protected Uri getRequestUri() {
        // Subclasses can return another URI; a forced external navigate opens whatever this
        // returns.
        return feedUri;
    }

    /**
     * Button handlers open their link outside the app.
     */
    public void forceExternal() {
        externalForced = true;
    }

    public void setExtra(String key, String value) {
        extras.put(key, value);
    }

    public void setExtraWithRootAppAssociation() {
        setExtra("associated_appkey", ApplicationInstance.getRootInstance().getAppKey());
    }

    public void setExtraWithMediaSearchAssociation() {
        setExtra("associated_mediasearch", ApplicationInstance.getSearchProviderInstance().getAppKey());
    }

    public void setExtraWithSuppressActionBar() {
        setExtra("suppress_actionbar", "true");
    }

    public void setShortUrl(String shortUrl) {
        this.shortUrl = shortUrl;
    }

    /*************************************/
    /************* CONTENT ***************/
    /*************************************/

    /**
     * The screen of this handler; null for handlers that only act.
     */
    public HandlerFragment getFragment() {
        // Because this is null, loadData, onParseCompleted and loadDataFailed below only reach a
        // fragment in subclasses.
        return null;
    }

    /**
     * Drops the fragment so the next getFragment builds a new one.
     */
    public void resetFragment() {
    }

    public String getTitle() {
        // Null when no header was parsed.
        return header != null ? header.title : null;
    }

    public Header.HeaderStyle getHeaderStyle() {
        // Without a header the style is NONE.
        return header != null ? header.getStyle() : Header.HeaderStyle.NONE;
    }

    public boolean supportsActionItem(int id) {
        return false;
    }

    public boolean onActionItemClicked(int id) {
        return false;
    }

    @Override
    public boolean loadData(String url) {
        // The state is read after super, so the spinner shows only when the call actually started
        // a download.
        boolean result = super.loadData(url);

        // A fragment without a view shows loading itself in onCreateView, through isRefreshing.
        HandlerFragment fragment = dataState == DataState.DOWNLOADING ? getFragment() : null;
        if (fragment != null && fragment.getView() != null) {
            fragment.showLoading();
        }
        return result;
    }

    /**
     * Refreshes the fragment when its view exists; otherwise the fragment shows the data when its
     * view starts.
     */
    @Override
    protected void onParseCompleted() {
        // super runs first so the handler's data is complete before the fragment binds it.
        super.onParseCompleted();

        // A fragment whose view is not created yet binds the data in onStart, when hasData is
        // true.
        HandlerFragment fragment = getFragment();
        if (fragment != null && fragment.getView() != null) {
            fragment.onDataRefreshed();
        }
    }

    @Override
    public void loadDataFailed(ErrorState errorState) {
        // showState keeps the error until the view exists when it is not created yet.
        HandlerFragment fragment = getFragment();
        if (fragment != null) {
            fragment.showState(errorState);
        }
    }

    /**
     * A fresh handler with the same parcelled state and JSON data, and no fragment; its feed is
     * loaded again.
     */
    public NavigationHandler copy() {
        NavigationHandler copy;
        // A parcel round trip makes the copy, so it gets exactly what writeToParcel writes and
        // nothing else.
        Parcel parcel = Parcel.obtain();
        try {
            writeToParcel(parcel, 0);
            // Rewinds to the start so reading begins with the first value written.
            parcel.setDataPosition(0);
            copy = CREATOR.createFromParcel(parcel);
        } finally {
            // Recycled even if reading throws, returning the parcel to the pool.
            parcel.recycle();
        }

        copy.createGsonBuilder().create().fromJson(toJson(), copy.getClass());
        return copy;
    }

    /*************************************/
    /************* DEEP LINKS ************/
    /*************************************/

    /**
     * The handlers of an app link, or null when uri is no app link. An app link names an app
     * ("appkey") and/or handlers ("handler", with the feed of each in "url"), e.g.
     * https://host/open?handler=list&url=https%3A%2F%2Fhost%2Ffeed.
     */
    public static List<BaseHandler> getSapHandlersFromUri(Uri uri) {
        // getQueryParameter throws on non-hierarchical URIs such as mailto:, so those are rejected
        // first.
        if (uri == null || !uri.isHierarchical()) {
            return null;
        }

        List<BaseHandler> handlers = new ArrayList<>();
        // An app key adds its AppHandler before any named handlers, keeping it first in the
        // result.
        String appKey = uri.getQueryParameter("appkey");
        if (StringUtil.isNotEmpty(appKey)) {
            handlers.add(new AppHandler(appKey));
        }

        // Names and URLs pair by position: ?handler=list&handler=pdf&url=A gives a list with feed
        // A and a pdf with a null URL.
        List<String> names = uri.getQueryParameters("handler");
        List<String> urls = uri.getQueryParameters("url");
        for (int i = 0; i < names.size(); i++) {
            NavigationHandler handler = CreateHandler(names.get(i), i < urls.size() ? urls.get(i) : null);
            // Unknown or non-navigation names are skipped, not stopping the rest.
            if (handler != null) {
                handlers.add(handler);
            }
        }

        // A link with neither an app key nor a known handler counts as no app link.
        return handlers.isEmpty() ? null : handlers;
    }

    /**
     * Queues the handlers; a MainActivity with its content loaded shows them shortly, otherwise
     * MainActivity shows them once its content is in place.
     */
    public static void queueSapHandlers(List<BaseHandler> handlers) {
        // Added to the shared pending list before the post, so MainActivity can pick them up even
        // if the posted check finds it not ready.
        TheChurchApp.pendingSapHandlers.addAll(handlers);

        // Runs on the main thread after 200 ms, whatever thread queued the handlers.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Activity activity = TheChurchApp.getCurrentActivity();
                // Any other activity, or a MainActivity still loading, leaves the handlers in the
                // pending list.
                if (activity instanceof MainActivity && ((MainActivity) activity).contentLoaded) {
                    ((MainActivity) activity).processPendingHandlers();
                }
            }
        }, 200);
    }

    /*************************************/
    /************* PARCELABLE ************/
    /*************************************/

    public static final Parcelable.Creator<NavigationHandler> CREATOR = new NavigationHandlerCreator();

    public static class NavigationHandlerCreator extends HandlerCreator<NavigationHandler> {
        @Override
        public NavigationHandler[] newArray(int size) {
            return new NavigationHandler[size];
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order here must match readFromParcel: base fields, extras, short URL, then back
        // navigation.
        super.writeToParcel(dest, flags);
        // Written with writeMap, so readFromParcel must read it with readMap in the same position.
        dest.writeMap(extras);
        dest.writeString(shortUrl);
        // A null list is written as a marker that createTypedArrayList reads back as null.
        dest.writeTypedList(backNavigation);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        // readMap adds into the given map, so a fresh map keeps entries from being merged into an
        // old one.
        extras = new HashMap<>();
        in.readMap(extras, NavigationHandler.class.getClassLoader());
        shortUrl = in.readString();
        // Each entry is rebuilt with CREATOR, so back-navigation handlers come back as
        // NavigationHandlers.
        ArrayList<NavigationHandler> back = in.createTypedArrayList(CREATOR);
        // A null list leaves backNavigation as it was instead of setting an empty list.
        if (back != null) {
            backNavigation = new BackNavigation();
            backNavigation.addAll(back);
        }
    }
}
