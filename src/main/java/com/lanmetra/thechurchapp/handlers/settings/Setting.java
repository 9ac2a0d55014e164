/*
 * A configurable setting held as a JSON element, with Gson names for its feature type and keys.
 * Only MASTER settings get a preference key, so only they load from or save to the no-backup
 * preferences. applySavedValue first moves any value from the older backed-up preferences, then
 * reads the stored JSON back into this instance. getValue falls back to the default while no value
 * is set.
 */
package com.lanmetra.thechurchapp.handlers.settings;

import android.content.SharedPreferences;

import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.JsonElement;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.TheChurchApp;

import java.lang.reflect.Type;

public class Setting {
    public enum FeatureType {
        @SerializedName("none")
        NONE,
        @SerializedName("appUser")
        APP_USER,
        @SerializedName("geofencing")
        GEOFENCING,
        @SerializedName("location")
        LOCATION,
        @SerializedName("master")
        MASTER,
        @SerializedName("notifications_channel")
        NOTIFICATIONS_CHANNEL,
        @SerializedName("unknown")
        UNKNOWN
    }

    @Expose
    @SerializedName("appkey")
    public String appKey;

    /**
     * Read from JSON but never written, so saved or uploaded JSON carries only value and never the
     * default.
     */
    @Expose(serialize = false)
    protected JsonElement defaultValue;

    @Expose
    @SerializedName("feature")
    public FeatureType featureType;

    @Expose
    @SerializedName("sapid")
    public String sapId;

    @Expose
    public JsonElement value;

    /**
     * Null for every feature type except MASTER; for MASTER with appKey "abc" the key is
     * "setting_MASTER_abc", and without an appKey it is "setting_MASTER".
     */
    private String getSettingKey() {
        String settingKey = null;

        if (featureType == FeatureType.MASTER) {
            settingKey = String.format("setting_%s", featureType.name());

            if (appKey != null) {
                settingKey = String.format("%s_%s", settingKey, appKey);
            }
        }

        return settingKey;
    }

    public void applySavedValue() {
        SharedPreferences prefs = TheChurchApp.getPreferencesWithoutBackup();
        SharedPreferences oldPrefs = TheChurchApp.getPreferences();

        // If the legacy storage holds a value for this setting, migrate it over to the new home.
        if (getSettingKey() != null && oldPrefs.contains(getSettingKey())) {
            // Read as a string, which is how saveValue writes it; the old entry is removed after
            // the copy, so the migration runs only once.
            String legacyValue = oldPrefs.getString(getSettingKey(), null);
            prefs.edit().putString(getSettingKey(), legacyValue).commit();
            oldPrefs.edit().remove(getSettingKey()).commit();
        }

        if (getSettingKey() != null && prefs.contains(getSettingKey())) {
            String json = prefs.getString(getSettingKey(), null);
            // The builder's instance creator returns this object, so Gson fills this object's own
            // exposed fields from the stored JSON instead of building a new one.
            Setting setting = createGsonBuilder().create()
                    .fromJson(json, this.getClass());
            this.value = setting.value;
        }

    }

    public boolean canSaveValue() {
        return (getSettingKey() != null);
    }

    public GsonBuilder createBaseGsonBuilder() {
        // Only @Expose fields are handled, and nulls are written, so an unset value appears as
        // null in the output.
        return new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .serializeNulls();
    }

    public GsonBuilder createGsonBuilder() {
        final Setting self = this;

        return createBaseGsonBuilder()
                .registerTypeAdapter(this.getClass(), new InstanceCreator() {
                    public Setting getSetting(Type type) {
                        return self;
                    }

                    @Override
                    public Object createInstance(Type type) {
                        return getSetting(type);
                    }
                });
    }

    public Setting fromJson(String json) {
        return createGsonBuilder().create().fromJson(json, this.getClass());
    }

    protected JsonElement getValue() {
        return this.value != null ? this.value : this.defaultValue;
    }

    public void saveValue() {
        // If there is no settingKey, there is nothing to save
        if (getSettingKey() == null) {
            return;
        }

        SharedPreferences prefs = TheChurchApp.getPreferencesWithoutBackup();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(this.getSettingKey(), toJson());
        editor.commit();
    }

    public String toJson() {
        return createGsonBuilder().create().toJson(this);
    }
}
