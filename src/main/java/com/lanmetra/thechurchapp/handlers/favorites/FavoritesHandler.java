/*
 * Keeps the user's favorites on a remote service in step with the app, as a table handler whose
 * rows come from a filtered GET of the favorites URL. add, remove and refresh each record a
 * pending action and move state to ACTION_PENDING. loadData then rebuilds the URL and HTTP options
 * for that action, and the response returns through FeedLoaded or FeedLoadError. Most outcomes end
 * in onPendingActionRequestFinished, which shows toasts, updates notifications and the home app,
 * and follows any add or remove with a refresh. Resource requests gathered by queueResourceRequest
 * are held until an app refresh loads rows, then sent as PATCH uploads whose completion triggers
 * another refresh.
 */
package com.lanmetra.thechurchapp.handlers.favorites;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.ApiConfig;
import com.lanmetra.thechurchapp.api.AsyncDataUploader;
import com.lanmetra.thechurchapp.auth.AuthHandler;
import com.lanmetra.thechurchapp.dataObjects.ResourceRequestData;
import com.lanmetra.thechurchapp.ecclesiahollywood.R;
import com.lanmetra.thechurchapp.handlers.app.AppHandler;
import com.lanmetra.thechurchapp.handlers.common.BaseHandler;
import com.lanmetra.thechurchapp.handlers.table.TableHandler;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.AppHandlerUtils;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.FormatUtil;
import com.lanmetra.util.ResponseUtils;
import com.lanmetra.util.ServiceLocator;
import com.lanmetra.util.StringUtil;
import com.lanmetra.util.TriggerActionManager;
import com.lanmetra.util.http.HttpConnectionOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Implements the upload listener so that the queued PATCH uploads built in
 * queuePendingResourceRequests report back here.
 */
public class FavoritesHandler extends TableHandler implements AsyncDataUploader.UploadRequest.UploadListener {

    /**
     * Action string of the local broadcast sent when a refresh finishes with state ACTION_PENDING;
     * EVENT_TYPE is the extra key that carries the FavoritesEvent value.
     */
    public static final String EVENT_TAG = "favoritesEvent";
    public static final String EVENT_TYPE = "eventType";

    public enum FavoritesEvent {
        NONE,
        REFRESHED
    }

    /**
     * Serves both as the refresh filter value for APPS and as the "type" value in the add payload.
     */
    private static final String KEY_APP = "app";
    private static final String KEY_FILTER_MEDIA_ITEM = "media-item";
    private static final String KEY_FILTER_MEDIA_SERIES = "media-series";
    private static final String KEY_RESOURCE_ID = "resource_id";
    private static final String KEY_IS_HOME = "is_home";
    private static final String KEY_TYPE = "type";

    /**
     * Caps both the feed-load retries in FeedLoadError and the automatic adds of the session home
     * app.
     */
    private static final int MAX_RETRY_COUNT = 3;

    private static final String TAG = "FavoritesHandler";

    /**
     * Gate for every action: add and remove run only in READY_FOR_ACTION, and ACTION_PENDING marks
     * a request in flight.
     */
    public FavoritesState state = FavoritesState.UNKNOWN;

    /**
     * Re-read from the root instance before each load and each queue flush, so a value missing at
     * construction can be filled in later.
     */
    private String baseUrl = null;
    private FavoriteType favoritesType = FavoriteType.UNKNOWN;
    /**
     * Chooses the URL, HTTP method, body and the follow-up work done when the request finishes.
     */
    private PendingActionType pendingActionType = PendingActionType.UNKNOWN;
    /**
     * Failures counted since the last add, remove or refresh; FeedLoaded sets it to the maximum on
     * an HTTP error status.
     */
    private int pendingActionRetryCount = 0;

    /**
     * Target of the pending add or remove, either an AppHandler or a TableRow; cleared after each
     * finish.
     */
    private Object pendingActionObject;

    /**
     * Created on first use and deduplicated by resourceId and type; emptied when flushed.
     */
    private ArrayList<ResourceRequestData> pendingResourceRequests;

    /**
     * refresh does not reset this, so the limit holds across repeated refreshes that return no
     * rows, until a later one finds rows or sets a home app.
     */
    private int prevHomeUploadAttemptCount = 0;

    /**
     * State becomes READY_FOR_ACTION even when favorites are disabled; the missing pieces are only
     * logged, e.g. "Favorites disabled: Missing favorites_url and auth_providers" when both are
     * absent.
     */
    public FavoritesHandler(FavoriteType type) {
        handlerName = "favorites";
        baseUrl = ApplicationInstance.getRootInstance().getFavoritesUrl();
        favoritesType = type;

        state = FavoritesState.READY_FOR_ACTION;

        if (!ApplicationInstance.getRootInstance().isFavoritesEnabled()) {
            // Log error state.
            List<String> errors = new ArrayList<>();

            if (ApplicationInstance.getRootInstance().getFavoritesUrl() == null) {
                errors.add("favorites_url");
            }

            if (ApplicationInstance.getRootInstance().getAuthManager().getAuthHandler() == null) {
                errors.add("auth_providers");
            }

            String formatString = "Missing %s";
            String message = String.format(formatString, TextUtils.join(" and ", errors));
            String disabledMessage = String.format("Favorites disabled: %s", message);

            Log.d(TAG, disabledMessage);
        }
    }

    /**
     * Sends to the uploader only when at least one request was actually queued.
     */
    private void executePendingResourceRequests() {
        boolean hasQueuedItems = queuePendingResourceRequests();
        if (hasQueuedItems) {
            // Execute all queued items.
            AsyncDataUploader.transmitQueuedItems();
        }
    }

    /**
     * Becomes the filter[type] value of the refresh URL; an unknown type yields an empty filter
     * value.
     */
    private String getCurrentFilterName() {
        switch (favoritesType) {
            case APPS:
                return KEY_APP;
            case MEDIA_ITEMS:
                return KEY_FILTER_MEDIA_ITEM;
            case MEDIA_SERIES:
                return KEY_FILTER_MEDIA_SERIES;
            default:
                return "";
        }
    }

    /**
     * Linear scan with case-insensitive matching on each row's resource id; returns the first
     * match, or null when no rows have loaded.
     */
    private TableRow getItemForResourceId(String resourceId) {
        if (tableRows == null) {
            return null;
        }

        TableRow item = null;
        for (TableRow row : tableRows) {
            String rowResourceId = getResourceIdForObject(row);
            if (rowResourceId != null && rowResourceId.equalsIgnoreCase(resourceId)) {
                item = row;
                break;
            }
        }

        return item;
    }

    /**
     * Returns null for the home app so that toggling home status shows no toast; otherwise fills
     * the added or removed format string with the item's name, or returns null when no name is
     * found.
     */
    private String getMessage(Object actionResource, PendingActionType actionType) {
        if (actionResource instanceof AppHandler) {
            AppHandler appHandler = (AppHandler) actionResource;

            // Don't display message for app being favorited to change home status.
            if (ApiConfig.isHomeApp(appHandler)) {
                return null;
            }
        }

        String resourceName = getNameForObject(actionResource);
        String result = null;
        if (resourceName != null) {
            int formatResourceId = actionType == PendingActionType.REMOVE ? R.string.favorites_item_removed_format : R.string.favorites_item_added_format;
            String formatString = TheChurchApp.getAppContext().getString(formatResourceId);
            result = String.format(formatString, resourceName);
        }

        return result;
    }

    /**
     * An AppHandler is named by the title of its registered instance, so an app key with no
     * instance gives null.
     */
    private String getNameForObject(Object obj) {
        String result = null;
        if (obj instanceof AppHandler) {
            AppHandler appHandler = (AppHandler) obj;
            if (ApplicationInstance.hasInstanceForKey(appHandler.appKey)) {
                ApplicationInstance appInstance = ApplicationInstance.getInstance(appHandler.appKey);
                result = appInstance.getTitle();
            }
        }
        else if (obj instanceof TableRow) {
            TableRow tableRow = (TableRow) obj;
            result = tableRow.getName();
        }

        return result;
    }

    /**
     * For a pending add whose object is not an AppHandler the body is just "{}"; the bytes use the
     * platform default charset.
     */
    private byte[] getPayloadForPendingAction() {
        if (pendingActionType != PendingActionType.ADD) {
            // Only add requests carry payload data.
            return null;
        }

        Object refObj = pendingActionObject;
        JsonObject jsonData = new JsonObject();
        if (refObj instanceof AppHandler) {
            AppHandler appHandler = (AppHandler) refObj;
            jsonData.add(KEY_TYPE, new JsonPrimitive(KEY_APP));
            jsonData.add(KEY_RESOURCE_ID, new JsonPrimitive(appHandler.appKey));
            jsonData.add(KEY_IS_HOME, new JsonPrimitive(ApiConfig.isHomeApp(appHandler)));
        }

        return jsonData.toString().getBytes();
    }

    /**
     * A row backed by an AppHandler is identified by its app key, which lets an AppHandler and its
     * row compare equal; other rows use sapId, and any other object yields null.
     */
    private String getResourceIdForObject(Object obj) {

        if (obj instanceof TableRow) {
            TableRow row = (TableRow) obj;
            if (row.getHandler() != null) {
                BaseHandler handler = row.getHandler();
                if (handler instanceof AppHandler) {
                    obj = handler;
                }
            }
        }

        String result = null;
        if (obj instanceof AppHandler) {
            AppHandler appHandler = (AppHandler) obj;
            result = appHandler.appKey;
        }
        else if (obj instanceof TableRow) {
            TableRow tableRow = (TableRow) obj;

            result = tableRow.sapId;
        }

        return result;
    }

    private String getServiceUrlForObject(Object obj) {
        return getServiceUrlForResourceId(getResourceIdForObject(obj));
    }

    /**
     * The URL uses the loaded row's sapId, not the lookup id: an app key "abc" whose row has sapId
     * "42" gives baseUrl + "/42". Null if no row matches.
     */
    private String getServiceUrlForResourceId(String resourceId) {

        TableRow row = getItemForResourceId(resourceId);

        String result = null;
        if (row != null && row.sapId != null) {
            result = String.format("%s/%s", baseUrl, row.sapId);
        }

        return result;
    }

    /**
     * A null id is never found; otherwise this is the same case-insensitive scan as
     * getItemForResourceId.
     */
    private boolean hasResourceId(String resourceId) {
        if (resourceId == null) {
            return false;
        }

        boolean found = false;
        if (tableRows != null) {
            for (TableRow row : tableRows) {
                String rowResourceId = getResourceIdForObject(row);
                if (rowResourceId != null && rowResourceId.equalsIgnoreCase(resourceId)) {
                    found = true;
                    break;
                }
            }
        }

        return found;
    }

    /**
     * Runs after success, final failure or disabled favorites; it reads state and
     * pendingActionType to choose messages and follow-up work, so both must still describe the
     * finished action on entry.
     */
    private void onPendingActionRequestFinished() {

        // Reset login flag in case user logs back in and needs another attempt.
        hasAttemptedAuthLogin = false;

        // Update app state for expected conditions.
        if (state == FavoritesState.ACTION_PENDING) {

            // Update app for actionable changes in favorites.
            if (favoritesType == FavoriteType.APPS && (pendingActionType == PendingActionType.ADD || pendingActionType == PendingActionType.REMOVE || pendingActionType == PendingActionType.REFRESH)) {
                // A refresh carries no object, so the current app instance stands in as the
                // target.
                AppHandler appHandler = ApplicationInstance.getCurrentInstance();
                if (pendingActionObject instanceof AppHandler) {
                    appHandler = (AppHandler) pendingActionObject;
                }

                if (pendingActionType == PendingActionType.REMOVE) {
                    // Remove notifications for app.
                    AppHandlerUtils.disableNotifications(appHandler);
                }
                else {
                    // Disable notifications for apps that aren't currently in favorites and while app is container of default home app.
                    boolean notificationsDisabled = ApplicationInstance.getRootInstance().isContainerApp() && !hasResource(appHandler);
                    // Notifications stay off only when the root app is a container and this app is
                    // not in the loaded favorites.
                    if (!notificationsDisabled) {
                        // Enable notifications.
                        AppHandlerUtils.enableNotifications(appHandler);
                    }
                }
            }

            if (pendingActionType == PendingActionType.ADD || pendingActionType == PendingActionType.REMOVE) {
                String message = getMessage(pendingActionObject, pendingActionType);
                if (StringUtil.isNotEmpty(message)) {
                    AppUtil.showToastMessage(message);
                }
            }
            else if (pendingActionType == PendingActionType.REFRESH) {
                if (favoritesType == FavoriteType.APPS) {

                    // Trigger refresh for visible app resources.
                    TriggerActionManager.getInstance().refresh();

                    // Send statistics for app.
                    AsyncDataUploader.getInstance().uploadDeviceStatusMetrics();
                }

                // Notify of refresh event.
                Intent intent = new Intent(EVENT_TAG);
                // Receivers listening for EVENT_TAG read this extra to tell a finished refresh
                // from other events.
                intent.putExtra(EVENT_TYPE, FavoritesEvent.REFRESHED);
                LocalBroadcastManager localManager = LocalBroadcastManager.getInstance(TheChurchApp.getAppContext());
                localManager.sendBroadcast(intent);
            }
        }
        else if (state == FavoritesState.ERROR_DEFAULT || state == FavoritesState.ERROR_AUTH) {
            // Display error message.
            if (pendingActionType == PendingActionType.ADD || pendingActionType == PendingActionType.REMOVE) {
                // Only user-visible add and remove failures show a toast; refresh failures stay
                // silent.
                String message = TheChurchApp.getAppContext().getString(R.string.error_favorites_update);
                AppUtil.showToastMessage(message);
            }
        }

        // Cleared before the refresh below, so later finishes never act on the old target.
        pendingActionObject = null;

        // An add or remove, whether it succeeded or failed, is always followed by a refresh, which
        // moves state back to ACTION_PENDING.
        if (pendingActionType == PendingActionType.ADD || pendingActionType == PendingActionType.REMOVE) {
            state = FavoritesState.READY_FOR_ACTION;

            refresh();
        }
        else if (favoritesType == FavoriteType.APPS && state == FavoritesState.ACTION_PENDING && pendingActionType == PendingActionType.REFRESH) {
            // Successful app refreshes leave pendingActionType as REFRESH, which keeps
            // authLoginPromptAllowed false until the next add or remove.
            state = FavoritesState.READY_FOR_ACTION;

            // Execute all queued resource requests.
            if (tableRows != null && tableRows.size() > 0 && pendingResourceRequests != null && pendingResourceRequests.size() > 0) {
                // Queued requests need loaded rows, because their ids are filled from the rows'
                // sapId values.
                executePendingResourceRequests();
            }

            // Update app home status.
            AppHandler currentHomeApp = getHomeHandler();
            String sessionHomeAppKey = ApiConfig.getSessionHomeAppKey();
            // The favorites feed marks a home app that the local config does not yet treat as
            // home, so the local setting follows the server.
            if (tableRows != null && tableRows.size() > 0 && currentHomeApp != null && !ApiConfig.isHomeApp(currentHomeApp)) {
                prevHomeUploadAttemptCount = 0;
                ApiConfig.setHomeApp(currentHomeApp);
            }
            else if ((tableRows == null || tableRows.size() <= 0) && ApplicationInstance.getRootInstance().isContainerApp() && StringUtil.isNotEmpty(sessionHomeAppKey) && prevHomeUploadAttemptCount < MAX_RETRY_COUNT) {
                // Adding current app to favorites in case it's not found.

                // Track number of times app has been uploaded to avoid indefinite attempts in stubborn scenarios.
                prevHomeUploadAttemptCount++;

                AppHandler appHandler;
                if (ApplicationInstance.hasInstanceForKey(sessionHomeAppKey)) {
                    appHandler = ApplicationInstance.getInstance(sessionHomeAppKey);
                }
                else {
                    appHandler = new AppHandler();
                    appHandler.appKey = sessionHomeAppKey;
                }
                // add runs because state is already READY_FOR_ACTION; its finish refreshes again,
                // and with no rows the counter ends the loop after three adds.
                add(appHandler);
            }
            else if (!ApiConfig.isHomeAppSet() && !ApplicationInstance.getCurrentInstance().isLaunchedFromNetworkApp() && !ApplicationInstance.getCurrentInstance().isContainerApp() && !StringUtil.isNotEmpty(sessionHomeAppKey)) {
                // Reset state for next run of app.
                prevHomeUploadAttemptCount = 0;
                // Set home app.
                ApiConfig.setHomeApp(ApplicationInstance.getCurrentInstance());
            }
            else {
                // Rows were loaded and no home change was needed, so the retry budget for
                // auto-adding is restored.
                if (tableRows != null && tableRows.size() > 0) {
                    // Favorites have been updated successfully; reset attempt count.
                    prevHomeUploadAttemptCount = 0;
                }
            }

            // Trigger showcase app (if not containing another showcase).
            if (ApplicationInstance.getRootInstance().activeShowcaseHandler == null && state == FavoritesState.READY_FOR_ACTION) {
                // Triggers are dispatched only when no showcase handler is active on the root.
                ApplicationInstance.getCurrentInstance().dispatchTriggers();
            }
        }
        else {
            // Covers refreshes of non-app types and refreshes that did not end in ACTION_PENDING:
            // the handler goes idle with no pending action.
            pendingActionType = PendingActionType.NONE;
            state = FavoritesState.READY_FOR_ACTION;
        }
    }

    // MARK - Lifecycle

    @Override
    public void FeedLoadError(Exception e) {
        // Each error re-issues the same action; the counter goes 0 to 3, so a fourth consecutive
        // failure sets ERROR_DEFAULT, giving four attempts in all.
        super.FeedLoadError(e);

        if (pendingActionRetryCount < MAX_RETRY_COUNT) {
            pendingActionRetryCount++;

            // Retry load.
            dataState = DataState.NOT_LOADED;
            loadData();
        }
        else {
            state = FavoritesState.ERROR_DEFAULT;

            // Force reset for pending action.
            onPendingActionRequestFinished();
        }
    }

    @Override
    public void FeedLoaded(String jsonString, int statusCode, Map<String, String> responseHeaders, boolean isCachedData) {

        // An unauthorized reply with an auth provider is handed to the auth handling and returns
        // without finishing, leaving state ACTION_PENDING until the auth callback resumes it.
        if (ResponseUtils.isUnauthorized(statusCode) && StringUtil.isNotEmpty(authProviderId)) {
            handleAuthErrorResponse(responseHeaders);
            return;
        }

        // Error statuses are not retried; the counter is set to the limit and the action ends in
        // ERROR_DEFAULT.
        if (statusCode >= 400) {
            pendingActionRetryCount = MAX_RETRY_COUNT;
            state = FavoritesState.ERROR_DEFAULT;
            onPendingActionRequestFinished();
        }
        else if (pendingActionType != PendingActionType.ADD && pendingActionType != PendingActionType.REMOVE) {
            // Process JSON for resource content.
            super.FeedLoaded(jsonString, statusCode, responseHeaders, isCachedData);
        }
        else {
            // Update was successful, but requires refresh for favorites data.
            onPendingActionRequestFinished();
        }
    }

    // MARK - Functions

    public void add(Object obj) {
        // A call while another action is pending is dropped, not queued.
        if (state == FavoritesState.READY_FOR_ACTION) {
            pendingActionRetryCount = 0;
            pendingActionType = PendingActionType.ADD;
            pendingActionObject = obj;
            state = FavoritesState.ACTION_PENDING;
            dataState = DataState.NOT_LOADED;
            loadData();
        }
    }

    /**
     * Login prompts are allowed only for user-initiated add and remove, not for background
     * refreshes.
     */
    @Override
    public boolean authLoginPromptAllowed() {
        return pendingActionType == PendingActionType.ADD || pendingActionType == PendingActionType.REMOVE;
    }

    /**
     * Scans every row, so if several apps are marked home, the last one wins.
     */
    public AppHandler getHomeHandler() {
        AppHandler resultHandler = null;
        if (tableRows != null) {
            AppHandler appHandler;
            for (TableRow row : tableRows) {
                if (row.getHandler() instanceof AppHandler) {
                    appHandler = (AppHandler) row.getHandler();
                    if (appHandler.isHome) {
                        resultHandler = appHandler;
                    }
                }
            }
        }

        return resultHandler;
    }

    @Override
    public HttpConnectionOptions getHttpURLConnectionOptions() {
        HttpConnectionOptions httpURLConnectionOptions = super.getHttpURLConnectionOptions();
        // Caching is off so each refresh and each update reaches the server.
        httpURLConnectionOptions.useCache = false;

        switch (pendingActionType) {
            case ADD:
                httpURLConnectionOptions.contentType = "application/json";
                // Adding an app that is already a favorite becomes a PATCH to its item URL, which
                // updates is_home; otherwise it is a POST to the collection.
                httpURLConnectionOptions.method = hasResource(pendingActionObject) ? "PATCH" : "POST";
                httpURLConnectionOptions.body = getPayloadForPendingAction();
                break;

            case REMOVE:
                httpURLConnectionOptions.method = "DELETE";
                break;
        }

        return httpURLConnectionOptions;
    }

    /**
     * Returns null when nothing has ever been queued, and an empty list when nothing matches;
     * matching here is case-sensitive, unlike the row lookups.
     */
    public List<ResourceRequestData> getPendingResourceRequestsForId(String resourceId) {
        if (pendingResourceRequests == null) {
            return null;
        }

        ArrayList<ResourceRequestData> requests = new ArrayList<ResourceRequestData>();
        for (ResourceRequestData request : pendingResourceRequests) {
            if (request.resourceId != null && request.resourceId.equals(resourceId)) {
                requests.add(request);
            }
        }

        return requests;
    }

    public boolean hasResource(Object obj) {
        String resourceId = getResourceIdForObject(obj);
        return hasResourceId(resourceId);
    }

    @Override
    public boolean loadData()
    {
        ApplicationInstance appInstance = ApplicationInstance.getRootInstance();
        // When favorites are disabled the pending action ends at once and true is returned, so
        // callers see no failure.
        if (appInstance.isFavoritesEnabled())
        {
            // Update auth provider before loading data/executing action.
            authProviderId = appInstance.getAuthManager().getAuthHandler().providerId;

            // Update service URL for pending action.
            updateServiceUrl();

            // The auth provider and URL are set just before loading, so each retry and reload uses
            // the current values.
            return super.loadData();
        }
        else
        {
            onPendingActionRequestFinished();

            return true;
        }
    }

    @Override
    protected void onAuthRefreshSucceeded(boolean success) {
        // A successful token refresh simply reloads the same pending action.
        if (success) {
            // Invalidate data and reload.
            dataState = DataState.NOT_LOADED;
            loadData();
        }
        else {
            // Only a failed background app refresh after an earlier auth refresh attempt takes
            // this path; state returns to READY_FOR_ACTION without finishing, so no toast or
            // broadcast follows.
            if (favoritesType == FavoriteType.APPS && state == FavoritesState.ACTION_PENDING && pendingActionType == PendingActionType.REFRESH && hasAttemptedAuthRefresh) {
                // Auth refresh failed during guest refresh attempt; attempt to fetch new guest token.
                state = FavoritesState.READY_FOR_ACTION;
                AuthHandler authHandler = ApplicationInstance.getRootInstance().getAuthManager().getAuthHandler();
                if (authHandler == null || authHandler.getToken() == null) {
                    // Reset guest token for session to generate new one.
                    ApplicationInstance sessionAppInstance = ApplicationInstance.getRootInstance();
                    if (sessionAppInstance.sessionConstants != null) {
                        sessionAppInstance.sessionConstants.setGuestToken(null);
                    }

                    // With no token, the stored guest token is cleared first so that the session
                    // download can issue a new one.
                    sessionAppInstance.downloadSessionFeed(null);
                }
                else {
                    // Refresh session feed to fetch new guest token.
                    ApplicationInstance.getRootInstance().downloadSessionFeed(null);
                }
            }
            else {
                // Auth failure for all else.
                state = FavoritesState.ERROR_AUTH;
                // Any other auth failure ends the action as ERROR_AUTH, which toasts only for add
                // or remove.
                onPendingActionRequestFinished();
            }
        }
    }

    @Override
    protected void onParseCompleted() {
        super.onParseCompleted();

        // A refresh finishes here, after the parent has parsed the rows, so the finish logic sees
        // the new tableRows.
        onPendingActionRequestFinished();
    }

    @Override
    public void onQueueItemComplete(AsyncDataUploader.UploadRequest request, byte[] response) {
        // Refresh the favorites after a queued update completes.
        refresh();
    }

    @Override
    public void onQueueItemFailed(AsyncDataUploader.UploadRequest request, byte[] response) {

    }

    /**
     * Always returns true, whatever the parent parse reports.
     */
    @Override
    public boolean parseJson(String json) {
        // Remove previous values to setup for parsing.
         if (tableRows != null && (json == null || json.length() <= 5)) {
            // Clear feed table rows if response is an empty/nil JSON object.
            tableRows = null;
        }

        // Continue super's data parsing.
        super.parseJson(json);

        return true;
    }

    /**
     * Expects pendingResourceRequests to be non-null; the finish path checks it before calling.
     * Returns true only if at least one upload was queued.
     */
    public boolean queuePendingResourceRequests() {

        baseUrl = ApplicationInstance.getRootInstance().getFavoritesUrl();
        if (baseUrl == null) {
            return false;
        }

        // Verify resource IDs for values having empty ID values.
        for (ResourceRequestData requestData : pendingResourceRequests) {
            TableRow row = getItemForResourceId(requestData.resourceId);
            // Only a request with no id takes the row's sapId; an id already set is kept.
            if (row != null && row.sapId != null && requestData.id == null) {
                requestData.id = row.sapId;
            }
        }

        // Queue entries matching loaded feed resources; every entry leaves the pending list.
        boolean hasPendingTableRowIds = false;
        // Runs backwards so that removing index i does not shift entries still to be visited.
        for (int i = pendingResourceRequests.size() - 1; i >= 0; i--) {
            ResourceRequestData requestData = pendingResourceRequests.get(i);

            // Process object if ID value exists.
            if (requestData.id != null) {
                AsyncDataUploader.UploadRequest uploadRequest = new AsyncDataUploader.UploadRequest();
                // Takes the auth provider from the current instance, whereas loadData uses the
                // root instance.
                AuthHandler authHandler = ApplicationInstance.getCurrentInstance().getAuthManager().getAuthHandler();
                uploadRequest.authProviderId = authHandler != null ? authHandler.providerId : null;
                uploadRequest.url = String.format("%s/%s", baseUrl, requestData.id);
                uploadRequest.body = requestData.toJson();
                uploadRequest.method = "PATCH";
                uploadRequest.itemId = requestData.id;
                // Marked non-persistent and reported back to this handler, so completion triggers
                // a refresh.
                uploadRequest.persistent = false;
                uploadRequest.listener = this;
                AsyncDataUploader.getInstance().queueItem(uploadRequest);
                hasPendingTableRowIds = true;
            }

            // Removed whether or not it was uploaded, so a request whose resource has no row is
            // dropped here.
            pendingResourceRequests.remove(i);
        }

        return hasPendingTableRowIds;
    }

    public void queueResourceRequest(ResourceRequestData requestData)
    {
        if (pendingResourceRequests == null) {
            pendingResourceRequests = new ArrayList<>();
        }

        boolean hasQueuedRequestForVars = false;
        if (pendingResourceRequests.size() > 0) {
            for (ResourceRequestData prevRequestData : pendingResourceRequests) {
                // Matches on resourceId and type with null-safe equality; a duplicate only updates
                // lastAccessedAt on the existing entry, and all its other fields stay.
                if (FormatUtil.equalsSafe(prevRequestData.resourceId, requestData.resourceId) && FormatUtil.equalsSafe(prevRequestData.type, requestData.type)) {
                    hasQueuedRequestForVars = true;

                    // Found entry. Update to use latest data.
                    prevRequestData.lastAccessedAt = requestData.lastAccessedAt;

                    break;
                }
            }
        }

        if (!hasQueuedRequestForVars) {
            pendingResourceRequests.add(requestData);
        }
    }

    public void refresh() {
        // Runs only from UNKNOWN, NONE or READY_FOR_ACTION; while a request is pending the call is
        // ignored.
        switch (state)
        {
            case UNKNOWN:
            case NONE:
            case READY_FOR_ACTION:
                // Resets the auth attempt flags so each refresh may try login and token refresh
                // again.
                hasAttemptedAuthLogin = false;
                hasAttemptedAuthRefresh = false;
                pendingActionRetryCount = 0;
                pendingActionType = PendingActionType.REFRESH;
                state = FavoritesState.ACTION_PENDING;
                dataState = DataState.NOT_LOADED;

                loadData();
                break;
        }
    }

    public void remove(Object obj) {
        // Same gate as add: nothing happens unless the handler is idle.
        if (state == FavoritesState.READY_FOR_ACTION) {
            pendingActionRetryCount = 0;
            pendingActionType = PendingActionType.REMOVE;
            pendingActionObject = obj;
            state = FavoritesState.ACTION_PENDING;
            dataState = DataState.NOT_LOADED;

            loadData();
        }
    }

    protected void updateServiceUrl() {

        // The root app's setup may have come after this handler was made.
        baseUrl = ApplicationInstance.getRootInstance().getFavoritesUrl();
        String url;

        // For an app refresh the result is baseUrl + "?filter[type]=app"; an add of a new item
        // posts to baseUrl itself.
        switch (pendingActionType) {

            case REFRESH:
                url = String.format("%s?filter[type]=%s", baseUrl, getCurrentFilterName());
                break;

            case ADD:
                if (hasResource(pendingActionObject)) {
                    // update item url
                    url = getServiceUrlForObject(pendingActionObject);
                }
                else {
                    url = baseUrl;
                }
                break;

            case REMOVE:
                // Removing an object with no loaded row leaves the URL null.
                url = getServiceUrlForObject(pendingActionObject);
                break;

            default:
                // With no pending action, feedUri keeps its previous value.
                return;
        }

        feedUri = StringUtil.toUri(TAG, url);
    }
}
