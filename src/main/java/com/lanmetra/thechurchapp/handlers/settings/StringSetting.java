package com.lanmetra.thechurchapp.handlers.settings;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

/**
 * A text setting ("type":"string"), shown in a text input row.
 */
public class StringSetting extends Setting {
    public StringSetting() {
    }

    /**
     * Falls back to defaultValue when no value is set; null when neither is a primitive.
     */
    public String getStringValue() {
        JsonElement value = getValue();
        return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
    }

    public void setStringValue(String value) {
        this.value = new JsonPrimitive(value);
    }
}
