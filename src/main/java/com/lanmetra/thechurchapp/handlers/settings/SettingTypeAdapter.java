/*
 * Gson adapter that reads and writes Setting values. It picks the concrete subclass from the JSON
 * "type" field and applies any locally saved value after reading.
 */
package com.lanmetra.thechurchapp.handlers.settings;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.lanmetra.util.StringUtil;

import java.io.IOException;

public class SettingTypeAdapter extends TypeAdapter {
    public static final TypeAdapterFactory factory = new TypeAdapterFactory() {
        @SuppressWarnings("unchecked")
        // the raw type is checked at runtime before the cast
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            if (!Setting.class.isAssignableFrom(type.getRawType())) {
                return null; // this class only serializes 'Setting' and its subtypes
            }
            return (TypeAdapter<T>) new SettingTypeAdapter(gson, type);
        }
    };

    private final Gson gson;
    private final TypeToken<?> typeToken;

    public SettingTypeAdapter(Gson gson, TypeToken<?> typeToken) {
        this.gson = gson;
        this.typeToken = typeToken;
    }

    private Setting createSetting(String type) {
        Setting setting = null;

        // A missing type means a boolean setting; any type other than "bool" or "string" gives
        // null, so readSetting returns null for it.
        if (type == null || type.equals("bool")) {
            setting = new BooleanSetting();
        } else if (type.equals("string")) {
            setting = new StringSetting();
        }

        return setting;
    }

    public Setting readSetting(JsonReader reader) throws IOException {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
            return null;
        }

        // The whole object is buffered first because the type field must be known before the
        // subclass can be chosen.
        JsonObject jsonObject = gson.getAdapter(JsonObject.class).read(reader);
        Setting setting = createSetting(StringUtil.getString(jsonObject, "type"));

        if (setting != null) {
            // The base builder has no instance creator, so a fresh object of the chosen class is
            // built; applySavedValue then overrides its value when a saved master entry exists.
            setting = setting.createBaseGsonBuilder().create().fromJson(jsonObject, setting.getClass());
            setting.applySavedValue();
        }

        return setting;
    }

    public void writeSetting(JsonWriter writer, Setting setting) throws IOException {
        if (setting == null) {
            writer.nullValue();
            return;
        }

        // Written with the setting's own builder and runtime class, so that class's field rules
        // and adapters apply.
        setting.createGsonBuilder().create().toJson(setting, setting.getClass(), writer);
    }

    @Override
    public Object read(JsonReader reader) throws IOException {
        return readSetting(reader);
    }

    @Override
    public void write(JsonWriter writer, Object value) throws IOException {
        writeSetting(writer, (Setting) value);
    }
}
