/*
 * Holds one app's setup and its per-app services, and gives static access to the app stack that
 * AppStackManager keeps, reached through ServiceLocator. parseSetup reads the setup JSON into
 * fields: it replaces display options and constants as a whole, resolves service URLs through
 * ApiConfig and hands the auth providers to the AuthManager. Most static getters delegate to the
 * stack for the current app, the container root, the sub-app root and the session home app.
 * getIsSubApp and isLaunchedFromNetworkApp compare this instance with the stack's root, so their
 * results change as apps are pushed and popped.
 */
package com.lanmetra.util;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.lanmetra.thechurchapp.ApplicationStructure;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.ApiConfig;
import com.lanmetra.thechurchapp.api.AppLoadListener;
import com.lanmetra.thechurchapp.auth.AuthManager;
import com.lanmetra.thechurchapp.auth.AuthToken;
import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.dataObjects.ConnectionBarData;
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.handlers.app.AppHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItemStates;
import com.lanmetra.util.trigger.TriggerManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One loaded app: its setup (title, flags, display options, constants, service URLs, auth
 * providers, guest token) and its structure. Instances live on the stack of {@link AppStackManager};
 * the statics here reach that stack.
 */
public class ApplicationInstance extends AppHandler {

    /**
     * parseSetup assigns a new object instead of editing this one; callers holding the old object
     * keep the old options.
     */
    public DisplayOptions displayOptions = new DisplayOptions();
    public NavigationHandler activeShowcaseHandler = null;
    /**
     * Carries the guest token read by parseSetup.
     */
    public final SessionConstants sessionConstants = new SessionConstants();

    private final ApplicationStructure structure = new ApplicationStructure();
    /**
     * Built with this instance; each parseSetup gives it the provider list again.
     */
    private final AuthManager authManager = new AuthManager(this);
    private final AuthToken appUser = new AuthToken();
    /**
     * Keeps the JSON key order; replaced on each parseSetup.
     */
    private Map<String, Object> constants = new LinkedHashMap<>();
    /**
     * Created on first use by getTriggerManager.
     */
    private TriggerManager triggerManager = null;
    private String appTitle = null;
    private boolean isSubApp = false;
    private boolean isContainerApp = false;
    private String favoritesUrl = null;
    private String searchUrl = null;
    private String sessionId = null;

    // What the connection bar of this app's screens shows (HandlerFragment binds it).
    public final ConnectionBarData connectionBar = new ConnectionBarData();

    /**
     * Built by reflection (ServiceLocator.createApplicationInstance), so it must not touch the
     * instance stack.
     */
    public ApplicationInstance(String appKey) {
        super(appKey);
        // Palettes are filled before any setup arrives, so theme lookups work on a fresh instance.
        displayOptions.ensureThemePalette();
        displayOptions.ensureBarPalettes();
    }

    // MARK - The instance stack

    private static AppStackManager getStack() {
        // Reads the holder from ServiceLocator again on every call.
        return ServiceLocator.INSTANCE.getHolder();
    }

    public static ApplicationInstance getCurrentInstance() {
        return getStack().getCurrentInstance();
    }

    public static ApplicationInstance getRootInstance() {
        // The root is the stack's container instance.
        return getStack().getContainerInstance();
    }

    /**
     * The home app when it is loaded, otherwise the root app.
     */
    public static ApplicationInstance getHomeInstance() {
        String homeAppKey = ApiConfig.getSessionHomeAppKey();
        // hasInstanceForKey is checked first because getInstance creates missing apps; without it,
        // a home key that is not loaded would create an instance.
        if (homeAppKey != null && hasInstanceForKey(homeAppKey)) {
            return getInstance(homeAppKey);
        }
        return getRootInstance();
    }

    public static ApplicationInstance getSearchProviderInstance() {
        return getStack().getSubAppRoot();
    }

    public static ApplicationInstance getInstanceForTheming() {
        // Theming follows the current app, while the side menu below follows the root.
        return getCurrentInstance();
    }

    public static ColorPalette getThemePalette() {
        return getInstanceForTheming().displayOptions.getPalette(DisplayOptions.KEY_THEME);
    }

    public static ColorPalette getSideMenuThemePalette() {
        return getRootInstance().displayOptions.getPalette(DisplayOptions.KEY_THEME);
    }

    /**
     * Creates the instance when the key is not on the stack.
     */
    public static ApplicationInstance getInstance(String appKey) {
        return getStack().getOrCreateInstance(appKey);
    }

    public static boolean hasInstanceForKey(String appKey) {
        return getStack().containsAppKey(appKey);
    }

    public static int getInstanceCount() {
        return getStack().getInstanceCount();
    }

    public static ApplicationInstance popInstance() {
        return getStack().popCurrentInstance();
    }

    public static void saveStack() {
        getStack().saveStack();
    }

    public static void restoreSavedAppStack() {
        getStack().restoreStack();
    }

    public static void removeSavedAppStack() {
        getStack().clearSavedStack();
    }

    // MARK - Setup

    /**
     * Fills this instance from the setup JSON (keys listed in {@link ApiConfig}).
     */
    public void parseSetup(String json) {
        // Malformed JSON or a non-object throws from Gson before any field changes.
        JsonObject setup = new JsonParser().parse(json).getAsJsonObject();

        appTitle = StringUtil.getString(setup, "title");
        // A missing key or JSON null reads as false through getBoolean.
        isSubApp = getBoolean(setup, "is_sub_app");
        isContainerApp = getBoolean(setup, "is_container_app");

        // A fresh object, so options from an earlier setup are not merged in.
        DisplayOptions options = new DisplayOptions();
        if (setup.has("display_options")) {
            // Turned back into text because parseJson takes a string.
            options.parseJson(setup.get("display_options").toString());
        }
        options.ensureThemePalette();
        options.ensureBarPalettes();
        // Palettes are filled before validate, and the result then replaces the field in one
        // assignment.
        options.validate();
        displayOptions = options;

        Map<String, Object> newConstants = null;
        if (setup.has("constants")) {
            // Gson reads numbers into Object values as Double, so a constant 3 is stored as 3.0
            // and getConstant returns "3.0".
            newConstants = new Gson().fromJson(setup.get("constants"), new TypeToken<LinkedHashMap<String, Object>>(){}.getType());
        }
        // A JSON null for "constants" makes fromJson return null, which falls back to an empty
        // map.
        constants = newConstants != null ? newConstants : new LinkedHashMap<String, Object>();

        favoritesUrl = ApiConfig.resolveUrl(StringUtil.getString(setup, "favorites_url"));
        searchUrl = ApiConfig.resolveUrl(StringUtil.getString(setup, "search_url"));
        pushTokenUrl = ApiConfig.resolveUrl(StringUtil.getString(setup, "push_token_url"));
        // Each URL goes through ApiConfig.resolveUrl; the guest token is stored as given.
        sessionConstants.setGuestToken(StringUtil.getString(setup, "guest_token"));

        List<String> providerIds = new ArrayList<>();
        if (setup.has("auth_providers") && setup.get("auth_providers").isJsonArray()) {
            for (JsonElement provider : setup.getAsJsonArray("auth_providers")) {
                // Each entry has to be a primitive; getAsString throws on an object or array
                // entry.
                providerIds.add(provider.getAsString());
            }
        }
        // The auth URL is resolved like the other service URLs.
        authManager.setProviders(providerIds, ApiConfig.resolveUrl(StringUtil.getString(setup, "auth_url")));

        // Without "states" the earlier states stay in place.
        if (setup.has("states")) {
            states = createBaseGsonBuilder().create().fromJson(setup.get("states"), NavigationItemStates.class);
        }
    }

    private static boolean getBoolean(JsonObject object, String key) {
        // Absent and JSON null both give false; a string such as "true" is read by Gson's
        // getAsBoolean.
        return object.has(key) && !object.get(key).isJsonNull() && object.get(key).getAsBoolean();
    }

    /**
     * Loads the setup again, e.g. after the guest token was cleared.
     */
    public void downloadSessionFeed(AppLoadListener listener) {
        ApiConfig.getInstance().loadSetup(this, listener);
    }

    // MARK - Properties

    public String getAppKey() {
        return appKey;
    }

    @Override
    public String getTitle() {
        return appTitle;
    }

    @Override
    public DisplayOptions getDisplayOptions() {
        return displayOptions;
    }

    /**
     * An app opened from another one (above the root on the stack), or one whose setup says so.
     */
    public boolean getIsSubApp() {
        // Example: with two apps on the stack, the upper one counts as a sub-app even when its
        // setup gives is_sub_app false.
        return isSubApp || getRootInstance() != this;
    }

    public boolean isContainerApp() {
        return isContainerApp;
    }

    /**
     * An app opened from a container (network) app.
     */
    @Override
    public boolean isLaunchedFromNetworkApp() {
        ApplicationInstance root = getRootInstance();
        // The root itself never counts as launched from a network app.
        return root != this && root.isContainerApp();
    }

    public boolean canBecomeHome() {
        return !isContainerApp && !ApiConfig.isHomeApp(this);
    }

    public ApplicationStructure getStructure() {
        return structure;
    }

    public Map<String, Object> getConstants() {
        return constants;
    }

    public String getConstant(String key) {
        Object value = constants.get(key);
        // A missing key gives null; any other value gives its toString.
        return value != null ? value.toString() : null;
    }

    public AuthManager getAuthManager() {
        return authManager;
    }

    public AuthToken getAppUser() {
        return appUser;
    }

    public String getGuestToken() {
        return sessionConstants.getGuestToken();
    }

    public String getFavoritesUrl() {
        return favoritesUrl;
    }

    /**
     * Favorites need both the service URL and an auth provider.
     */
    public boolean isFavoritesEnabled() {
        // Both conditions are required: a URL without an auth handler gives false.
        return favoritesUrl != null && authManager.getAuthHandler() != null;
    }

    public String getSearchUrl() {
        return searchUrl;
    }

    public boolean isSearchEnabled() {
        return searchUrl != null;
    }

    public int getTopBarColor() {
        return displayOptions.getPalette(DisplayOptions.KEY_TOP_BAR).getPrimaryColor();
    }

    /**
     * The structure header's colour, else the brand colour.
     */
    public String getTintColor() {
        // The structure header's colour wins when set.
        if (structure.header != null && structure.header.tintColorHex != null) {
            return structure.header.tintColorHex;
        }
        return displayOptions.getPalette(DisplayOptions.KEY_BRAND).primary;
    }

    public void applySessionId() {
        // Copies the process session id at call time; later changes are not seen until this runs
        // again.
        sessionId = TheChurchApp.getSessionId();
    }

    public String getSessionId() {
        return sessionId;
    }

    public TriggerManager getTriggerManager() {
        // Created on first use and kept for the life of this instance.
        if (triggerManager == null) {
            triggerManager = new TriggerManager();
        }
        return triggerManager;
    }

    public void dispatchTriggers() {
        getTriggerManager().evaluateTriggers(TheChurchApp.getCurrentActivity());
    }

    public void showConnectionBar(boolean visible, boolean expandable, boolean expanded, String text) {
        connectionBar.setVisible(visible);
        connectionBar.setExpandable(expandable);
        connectionBar.setExpanded(expanded);
        connectionBar.setText(text);
        // All four fields are set first and one notifyChange follows, so observers see them
        // together.
        connectionBar.notifyChange();
    }

    /**
     * Values of the current session, e.g. the guest token of the setup.
     */
    public static class SessionConstants {
        private String guestToken = null;

        public String getGuestToken() {
            return guestToken;
        }

        public void setGuestToken(String guestToken) {
            this.guestToken = guestToken;
        }
    }
}
