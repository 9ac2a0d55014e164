package com.lanmetra.thechurchapp.handlers.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.databinding.BaseObservable;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.ApiConfig;
import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.auth.AuthActivity;
import com.lanmetra.thechurchapp.auth.AuthHandler;
import com.lanmetra.thechurchapp.dataObjects.TriggerData;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ResponseUtils;
import com.lanmetra.util.StringUtil;
import com.lanmetra.util.http.HttpConnectionOptions;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Root of all handlers: a feed that is loaded through ApiConfig and parsed into the handler
 * itself (XML bodies through getParser(), everything else as JSON of the @Expose fields).
 * Observers are notified when a parse completes. Parcels start with the concrete class name,
 * so HandlerCreator restores the right subclass.
 */
public class BaseHandler extends BaseObservable implements Parcelable {
    private static final String TAG = "BaseHandler";

    public enum DataState {
        NOT_LOADED,
        DOWNLOADING,
        DOWNLOAD_COMPLETE,
        DOWNLOAD_FAILED
    }

    public enum ErrorState {
        /** The load or the parse failed. */
        GENERAL,
        /** The feed could not be reached. */
        NETWORK,
        /** The feed holds nothing to show. */
        EMPTY,
        /** The content is switched off. */
        DISABLED
    }

    public HandlerType type;
    protected String handlerName;

    @Expose
    @SerializedName("url")
    public Uri feedUri;

    /**
     * Key the feed is cached under; handlers made by name start with their name.
     */
    public String feedCacheKey;
    public String authProviderId;

    @Expose
    public String command;

    @Expose
    @SerializedName("id")
    public String identifier;

    @Expose
    public List<TriggerData> triggers;

    protected DataState dataState = DataState.NOT_LOADED;

    public boolean hasAttemptedAuthLogin = false;
    public boolean hasAttemptedAuthRefresh = false;

    public BaseHandler() {
    }

    public String getHandlerName() {
        return handlerName;
    }

    public Uri getFeedUri() {
        return feedUri;
    }

    public String getFeedSource() {
        return feedUri != null ? feedUri.toString() : null;
    }

    public boolean hasData() {
        return dataState == DataState.DOWNLOAD_COMPLETE;
    }

    /**
     * Loads the feed unless it is loading or loaded already.
     */
    public boolean loadData() {
        if (dataState == DataState.DOWNLOADING || hasData()) {
            return true;
        }

        return loadData(getFeedSource());
    }

    /**
     * Requests the feed at url; the answer comes back in FeedLoaded or FeedLoadError.
     */
    public boolean loadData(String url) {
        if (StringUtil.isEmpty(url)) {
            dataState = DataState.DOWNLOAD_FAILED;
            loadDataFailed(ErrorState.GENERAL);
            return false;
        }

        dataState = DataState.DOWNLOADING;
        ApiConfig.getInstance().loadFeed(url, getHandlerName(), this, getHttpURLConnectionOptions());
        return true;
    }

    public void clearData() {
        dataState = DataState.NOT_LOADED;
    }

    /**
     * A fresh options object for each request.
     */
    public HttpConnectionOptions getHttpURLConnectionOptions() {
        HttpConnectionOptions options = new HttpConnectionOptions();
        options.useCache = true;
        return options;
    }

    /**
     * The parser for XML feeds; null means the handler only reads JSON.
     */
    public ContentParser getParser() {
        return null;
    }

    public void FeedLoaded(String body, int statusCode, Map<String, String> headers, boolean fromCache) {
        if (ResponseUtils.isUnauthorized(statusCode) && StringUtil.isNotEmpty(authProviderId)) {
            handleAuthErrorResponse(headers);
            return;
        }

        if (!ResponseUtils.isError(statusCode) && parseBody(body)) {
            dataState = DataState.DOWNLOAD_COMPLETE;
            onParseCompleted();
        } else {
            dataState = DataState.DOWNLOAD_FAILED;
            loadDataFailed(ErrorState.GENERAL);
        }
    }

    public void FeedLoadError(Exception exception) {
        dataState = DataState.DOWNLOAD_FAILED;
        if (shouldLogFeedLoadError()) {
            Log.e(TAG, "Feed load failed for " + getFeedSource(), exception);
        }
        loadDataFailed(ErrorState.NETWORK);
    }

    private boolean parseBody(String body) {
        if (body == null) {
            return false;
        }

        ContentParser parser = StringUtil.isXml(body) ? getParser() : null;
        try {
            if (parser != null) {
                parser.parse(body, this);
                return true;
            }
            return parseJson(body);
        } catch (Exception e) {
            Log.e(TAG, "Could not parse the feed of " + getClass().getSimpleName(), e);
            return false;
        }
    }

    protected boolean shouldLogFeedLoadError() {
        return false;
    }

    /**
     * Tells the observers that new data is in place.
     */
    protected void onParseCompleted() {
        notifyChange();
    }

    public void loadDataFailed(ErrorState errorState) {
    }

    /*************************************/
    /*************** JSON ****************/
    /*************************************/

    public GsonBuilder createBaseGsonBuilder() {
        return new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .registerTypeAdapterFactory(CommonTypeAdapters.FACTORY)
                .registerTypeAdapterFactory(TriggerDataTypeAdapter.FACTORY)
                .registerTypeAdapterFactory(NavigationHandlerAdapter.HANDLER_FACTORY);
    }

    /**
     * The base builder, with this handler as the instance Gson fills.
     */
    public GsonBuilder createGsonBuilder() {
        final BaseHandler handler = this;
        return createBaseGsonBuilder().registerTypeAdapter(getClass(), new InstanceCreator<BaseHandler>() {
            @Override
            public BaseHandler createInstance(Type type) {
                return handler;
            }
        });
    }

    /**
     * Fills the @Expose fields of this handler from json. False when json holds no object.
     */
    public boolean parseJson(String json) {
        try {
            // Past HANDLER_FACTORY, which would read a base-class handler into a new instance.
            return createGsonBuilder().create().getDelegateAdapter(NavigationHandlerAdapter.HANDLER_FACTORY, TypeToken.get(getClass())).fromJson(json) != null;
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Could not read JSON into " + getClass().getSimpleName(), e);
            return false;
        }
    }

    public String toJson() {
        return createGsonBuilder().create().toJson(this);
    }

    /*************************************/
    /*************** AUTH ****************/
    /*************************************/

    public boolean authLoginPromptAllowed() {
        return false;
    }

    /**
     * After a 401: first a token refresh, then (where allowed) a login prompt, then failure. The
     * result arrives in onAuthRefreshSucceeded.
     */
    public void handleAuthErrorResponse(Map<String, String> headers) {
        AuthHandler authHandler = ApplicationInstance.getRootInstance().getAuthManager().getAuthHandler(authProviderId);
        Context context = TheChurchApp.getCurrentActivity();

        if (authHandler != null && !hasAttemptedAuthRefresh) {
            hasAttemptedAuthRefresh = true;
            awaitAuthResult();
            authHandler.refresh();
        } else if (authHandler != null && !hasAttemptedAuthLogin && authLoginPromptAllowed() && context != null) {
            hasAttemptedAuthLogin = true;
            awaitAuthResult();
            // The provider's sign-in runs in AuthActivity, which takes its result.
            context.startActivity(new Intent(context, AuthActivity.class).putExtra(AuthActivity.EXTRA_PROVIDER_ID, authHandler.providerId));
        } else {
            onAuthRefreshSucceeded(false);
        }
    }

    private void awaitAuthResult() {
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(TheChurchApp.getAppContext());
        broadcastManager.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getSerializableExtra("eventType") == AuthHandler.AuthEventType.FINISHED) {
                    broadcastManager.unregisterReceiver(this);
                    onAuthRefreshSucceeded(intent.getBooleanExtra("success", false));
                }
            }
        }, new IntentFilter(AuthHandler.EVENT_TAG));
    }

    /**
     * Reloads after a successful sign-in; otherwise the load fails.
     */
    protected void onAuthRefreshSucceeded(boolean success) {
        if (success) {
            dataState = DataState.NOT_LOADED;
            loadData();
        } else {
            dataState = DataState.DOWNLOAD_FAILED;
            loadDataFailed(ErrorState.GENERAL);
        }
    }

    /*************************************/
    /************ IDENTITY ***************/
    /*************************************/

    /**
     * Handlers are equal when they are of the same class and name and load the same feed; handlers
     * without a feed must also hold the same JSON data. A deep-linked handler thus matches the tab
     * that shows the same content.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }

        BaseHandler other = (BaseHandler) obj;
        boolean sameName = handlerName == null ? other.handlerName == null : handlerName.equalsIgnoreCase(other.handlerName);
        return sameName
                && equalsSafe(getFeedSource(), other.getFeedSource())
                && (getFeedSource() != null || equalsSafe(toJson(), other.toJson()));
    }

    @Override
    public int hashCode() {
        int result = getClass().getName().hashCode();
        result = 31 * result + StringUtil.hashCodeOf(handlerName != null ? handlerName.toLowerCase(Locale.US) : null);
        result = 31 * result + StringUtil.hashCodeOf(getFeedSource());
        return result;
    }

    private static boolean equalsSafe(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /*************************************/
    /************* PARCELABLE ************/
    /*************************************/

    public static final Parcelable.Creator<BaseHandler> CREATOR = new HandlerCreator<BaseHandler>();

    /**
     * Reads the class name written first by writeToParcel, makes that class and lets it read the
     * rest.
     */
    public static class HandlerCreator<T extends BaseHandler> implements Parcelable.Creator<T> {
        @Override
        @SuppressWarnings("unchecked")
        public T createFromParcel(Parcel in) {
            String className = in.readString();
            try {
                T handler = (T) Class.forName(className, true, BaseHandler.class.getClassLoader()).newInstance();
                handler.readFromParcel(in);
                return handler;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot restore handler " + className, e);
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        public T[] newArray(int size) {
            return (T[]) new BaseHandler[size];
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Subclasses call super first, then write their own fields.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getClass().getName());
        dest.writeString(type != null ? type.name() : null);
        dest.writeString(handlerName);
        dest.writeString(getFeedSource());
        dest.writeString(feedCacheKey);
        dest.writeString(authProviderId);
        dest.writeString(command);
        dest.writeString(identifier);
    }

    /**
     * Reads what writeToParcel wrote after the class name, in the same order.
     */
    public void readFromParcel(Parcel in) {
        String typeName = in.readString();
        type = typeName != null ? HandlerType.valueOf(typeName) : null;
        handlerName = in.readString();
        feedUri = StringUtil.toUri(TAG, in.readString());
        feedCacheKey = in.readString();
        authProviderId = in.readString();
        command = in.readString();
        identifier = in.readString();
    }
}
