/*
 * Gathers every setting that has a value from the settings rows into one list for upload as JSON,
 * combining each notification-channel switch with the app's master switch.
 */
package com.lanmetra.thechurchapp.handlers.settings;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.handlers.common.CommonTypeAdapters;
import com.lanmetra.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class SettingStates {
    @Expose
    List<Setting> settings;

    public SettingStates(List<SettingsRow> rows, String appKey) {
        settings = new ArrayList<Setting>();

        BooleanSetting master = SettingsHandler.getMasterSetting(appKey);

        for (SettingsRow row : rows) {
            if (row.settings == null) {
                continue;
            }

            for (Setting setting : row.settings) {
                // Only rows whose primary setting has a non-empty sapId contribute any of their
                // settings.
                if (StringUtil.isNotEmpty(row.setting.sapId)) {
                    // The channel switch is copied so the row keeps its own value, and the value
                    // sent is channel AND master: a channel that is true with a master saved as
                    // false sends false. When neither has an explicit value, the setting keeps a
                    // null value and is dropped below.
                    if (setting instanceof BooleanSetting
                            && setting.featureType == Setting.FeatureType.NOTIFICATIONS_CHANNEL
                            && (setting.value != null || master.value != null)) {
                        setting = ((BooleanSetting) setting).copy();
                        ((BooleanSetting) setting).setBooleanValue(
                                ((BooleanSetting) setting).getBooleanValue() &&
                                        master.getBooleanValue());
                    }

                    if (setting.value != null) {
                        settings.add(setting);
                    }
                }
            }
        }
    }

    public GsonBuilder createGsonBuilder() {
        return new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .registerTypeAdapterFactory(CommonTypeAdapters.FACTORY)
                .registerTypeAdapterFactory(SettingTypeAdapter.factory)
                .serializeNulls();
    }

    public String toJson() {
        String result = null;

        // Null instead of an empty list when no setting had a value.
        if (!settings.isEmpty()) {
            result = createGsonBuilder().create().toJson(this);
        }

        return result;
    }
}
