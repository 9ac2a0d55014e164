/*
 * Drives a settings screen described by server JSON. After parsing, it adds a master notifications
 * row when any row is a notification channel, or a location row for the "settings" feed, and
 * records the starting setting states as JSON. uploadSettings rebuilds that JSON and skips the
 * upload when its hash code matches the recorded one. Otherwise it queues a request to updateUrl,
 * parses the reply as a table and dispatches it as navigation items.
 */
package com.lanmetra.thechurchapp.handlers.settings;

import android.os.Build;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.ApiConfig;
import com.lanmetra.thechurchapp.api.AsyncDataUploader;
import com.lanmetra.thechurchapp.dataObjects.Header;
import com.lanmetra.thechurchapp.ecclesiahollywood.R;
import com.lanmetra.thechurchapp.handlers.app.AppHandler;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.locationSettings.LocationSettingsHandler;
import com.lanmetra.thechurchapp.handlers.table.TableHandler;
import com.lanmetra.util.FormatUtil;
import com.lanmetra.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class SettingsHandler extends NavigationHandler {
    @Expose
    @SerializedName("appkey")
    public String appKey;
    /**
     * Baseline states JSON, set on the first successful parse that has rows and moved forward on
     * each upload attempt; null when there were no rows or no setting had a value.
     */
    private String initialSettingStatesJson;
    @Expose
    @SerializedName("push_token_url")
    public String pushTokenUrl;
    @Expose
    @SerializedName("items")
    public List<SettingsRow> tableRows;
    @Expose
    public String updateUrl;
    /**
     * Set by parseJson when any row's primary setting is a notification channel; it decides the
     * master row, the request name and the HTTP method.
     */
    public boolean hasNotificationSettings = false;
    public boolean itemsEnabled = true;
    protected SettingsFragment fragment = null;

    public SettingsHandler() {
        super();
        this.type = HandlerType.Settings;
    }

    public static BooleanSetting getMasterSetting(String appKey) {
        // Defaults to on, so notifications count as enabled until false has been saved; each call
        // builds a new object and reads the preferences again.
        BooleanSetting masterSetting = new BooleanSetting(true);
        masterSetting.featureType = Setting.FeatureType.MASTER;
        masterSetting.appKey = appKey;
        masterSetting.applySavedValue();
        return masterSetting;
    }

    private String getSettingStatesJson() {
        if (tableRows == null) {
            return null;
        }

        // Also null when no row setting has a value, because SettingStates.toJson returns null for
        // an empty list.
        return new SettingStates(tableRows, appKey).toJson();
    }

    public static boolean notificationsEnabled(String appKey) {
        BooleanSetting master = getMasterSetting(appKey);
        return master.getBooleanValue();
    }

    @Override
    public GsonBuilder createBaseGsonBuilder() {
        return super.createBaseGsonBuilder()
                .registerTypeAdapterFactory(SettingsRowTypeAdapter.FACTORY);
    }

    public AppHandler getAssociatedAppHandler() {
        AppHandler appHandler = new AppHandler(appKey);
        appHandler.setPushTokenUrl(pushTokenUrl);
        return appHandler;
    }

    @Override
    public HandlerFragment getFragment() {
        if (fragment == null) fragment = new SettingsFragment(this);
        return fragment;
    }

    @Override
    public Class<?> getTargetActivityClass() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                ? SettingsActivity.class : super.getTargetActivityClass();
    }

    @Override
    public String getTitle() {
        // HACK: if this is an ICON-styled nav list, just steal the title from the first child header icon
        if (getHeaderStyle() == Header.HeaderStyle.ICON) return this.header.getItem(0).getName();

        return super.getTitle();
    }

    @Override
    public boolean parseJson(String json) {
        boolean result = super.parseJson(json);

        if (result) {
            // Only each row's primary setting is checked, and the first channel found ends the
            // search.
            if (tableRows != null) {
                for (SettingsRow row : tableRows) {
                    if (row.setting != null && row.setting.featureType == Setting.FeatureType.NOTIFICATIONS_CHANNEL) {
                        hasNotificationSettings = true;
                        break;
                    }
                }
            }

            if (hasNotificationSettings) {
                // An updateUrl sent by the server wins; the global update URL is used only when
                // none was sent.
                if (StringUtil.isEmpty(updateUrl)) {
                    updateUrl = ApiConfig.getInstance().getUpdateUrl();
                }

                BooleanSetting masterSetting = getMasterSetting(appKey);
                // Inserted at index 0 so the master switch is the first row; tableRows is non-null
                // here because the flag is set only while looping over it.
                tableRows.add(0, new SettingsRow(masterSetting));
                itemsEnabled = masterSetting.getBooleanValue();
            } else if (FormatUtil.equalsSafe("settings", feedCacheKey)) {
                // Only add the location management row for the "settings" feed itself

                // Check to see if location settings are supported...
                LocationSettingsHandler locationSettingsHandler = (LocationSettingsHandler) NavigationHandler.CreateHandler("locationSettings", (String) null);

                // If they are, create the title row for the Location settings
                if (locationSettingsHandler.isSupported()) {
                    // A boolean setting defaulting to on with feature LOCATION and no sapId or
                    // appKey, so SettingStates skips it and it has no preference key.
                    BooleanSetting setting = new BooleanSetting(true);
                    setting.featureType = Setting.FeatureType.LOCATION;
                    SettingsRow locationRow = new SettingsRow(setting);
                    locationRow.setName(TheChurchApp.getAppContext().getResources().getString(R.string.location));
                    locationRow.setAssetKey("icon_settings_location");
                    // tableRows is null when the feed sent no items, so the list is created before
                    // appending.
                    if (tableRows == null) tableRows = new ArrayList<>();
                    tableRows.add(locationRow);
                }
            }

            // Recorded only once, so parsing again does not move the baseline that uploadSettings
            // compares against.
            if (tableRows != null && initialSettingStatesJson == null) {
                initialSettingStatesJson = getSettingStatesJson();
            }
        }

        return result;
    }

    @Override
    public void resetFragment() {
        fragment = null;
    }

    public void uploadSettings() {
        String currentSettingStatesJson = getSettingStatesJson();
        // Null JSON counts as hash 0, so two null states are treated as unchanged.
        if ((currentSettingStatesJson != null ? currentSettingStatesJson.hashCode() : 0) ==
                (initialSettingStatesJson != null ? initialSettingStatesJson.hashCode() : 0)) {
            // settings haven't changed
            return;
        } else {
            // The baseline moves before the URL check, so the same states are not tried again even
            // when no URL is set.
            initialSettingStatesJson = currentSettingStatesJson;
        }

        if (updateUrl == null) {
            return;
        }

        AsyncDataUploader.UploadRequest request = new AsyncDataUploader.UploadRequest();
        request.authProviderId = this.authProviderId;
        request.body = currentSettingStatesJson;
        request.requiresAuth = true;
        request.url = this.updateUrl;
        request.listener = new AsyncDataUploader.UploadRequest.UploadListener() {
            @Override
            public void onQueueItemComplete(AsyncDataUploader.UploadRequest item, byte[] result) {
                TableHandler handler = new TableHandler();
                // The server's reply is read as table JSON; a null reply or one that fails to
                // parse dispatches nothing.
                if (result != null && handler.parseJson(new String(result))) {
                    handler.dispatchNavigationItems();
                }
            }

            @Override
            public void onQueueItemFailed(AsyncDataUploader.UploadRequest item, byte[] result) {
            }
        };

        if (!hasNotificationSettings) {
            // Without notification settings, the name is "Settings_" plus the first row's feature
            // type, such as "Settings_LOCATION", and it is sent as PUT.
            request.name = "Settings_";
            request.method = "PUT";
            for (SettingsRow row : tableRows) {
                if (row.setting != null) {
                    request.name = String.format("%s%s", request.name, row.setting.featureType.name());
                    break;
                }
            }
        } else {
            request.name = "NotificationSettings";
            request.method = "POST";
        }

        AsyncDataUploader.getInstance().queueItem(request);
        AsyncDataUploader.transmitQueuedItems();
    }
}
