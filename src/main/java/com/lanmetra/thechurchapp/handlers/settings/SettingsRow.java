/*
 * A settings table row that keeps one primary setting and a settings list in step, and picks a
 * display style from its content when none was given.
 */
package com.lanmetra.thechurchapp.handlers.settings;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.handlers.table.TableRow;

import java.util.Arrays;
import java.util.List;

public class SettingsRow extends TableRow {
    public enum RowStyle {
        NONE,
        /**
         * Only HEADER has a JSON name, "sectionHeader"; the other styles are read by their
         * constant names.
         */
        @SerializedName("sectionHeader")
        HEADER,
        INFO,
        NAVIGATION,
        SWITCH,
        TEXT_INPUT
    }

    @Expose
    public String sapPropertyKey;
    @Expose
    public List<Setting> settings;

    @Expose
    public RowStyle style = RowStyle.NONE;

    @Expose
    public Setting setting;

    public SettingsRow() {

    }

    public SettingsRow(Setting setting) {
        this.setting = setting;
        commonSetup();
    }

    private void initSettings() {
        // A non-empty list wins, and its first entry becomes the primary setting; otherwise a lone
        // setting is wrapped in a fixed-size list.
        if (settings != null && settings.size() > 0) {
            this.setting = settings.get(0);
        } else if (this.setting != null) {
            this.settings = Arrays.asList(this.setting);
        }
    }

    private void initStyle() {
        // An explicit style is kept; otherwise a sapPropertyKey gives INFO, then SWITCH,
        // TEXT_INPUT, or NAVIGATION.
        if (style != RowStyle.NONE) {
            return;
        }

        if (sapPropertyKey != null) {
            style = RowStyle.INFO;
        } else if (this.setting instanceof BooleanSetting) {
            style = RowStyle.SWITCH;
        } else if (this.setting instanceof StringSetting) {
            style = RowStyle.TEXT_INPUT;
        } else {
            style = RowStyle.NAVIGATION;
        }
    }

    public void commonSetup() {
        initSettings();
        initStyle();
    }

    @Override
    public GsonBuilder createBaseGsonBuilder() {
        // Lets Setting fields decode into BooleanSetting or StringSetting by their type field.
        return super.createBaseGsonBuilder()
                .registerTypeAdapterFactory(SettingTypeAdapter.factory);
    }
}
