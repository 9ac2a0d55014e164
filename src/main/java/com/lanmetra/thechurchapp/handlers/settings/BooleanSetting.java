/*
 * A Setting whose value and default are JSON boolean primitives; the default applies until a value
 * is set, and copy gives an independent instance to change without touching the original.
 */
package com.lanmetra.thechurchapp.handlers.settings;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.lanmetra.thechurchapp.handlers.common.CommonTypeAdapters;

public class BooleanSetting extends Setting {
    public BooleanSetting() {
    }

    public BooleanSetting(boolean defaultValue) {
        this.defaultValue = new JsonPrimitive(defaultValue);
    }

    /**
     * Copies featureType, sapId, defaultValue and value into new primitives; appKey is not carried
     * over.
     */
    public BooleanSetting copy() {
        BooleanSetting copy = new BooleanSetting();
        copy.featureType = featureType;
        copy.sapId = sapId;

        if (defaultValue != null) {
            copy.defaultValue = new JsonPrimitive(defaultValue.getAsBoolean());
        }

        if (value != null) {
            copy.value = new JsonPrimitive(value.getAsBoolean());
        }

        return copy;
    }

    @Override
    public GsonBuilder createBaseGsonBuilder() {
        return super.createBaseGsonBuilder()
                .registerTypeAdapterFactory(CommonTypeAdapters.FACTORY);
    }

    public boolean getBooleanValue() {
        JsonElement value = getValue();
        // False when there is neither a value nor a default, or when the stored element is not a
        // primitive.
        return value != null && (value.isJsonPrimitive() && value.getAsBoolean());
    }

    public void setBooleanValue(boolean value) {
        this.value = new JsonPrimitive(value);
    }
}
