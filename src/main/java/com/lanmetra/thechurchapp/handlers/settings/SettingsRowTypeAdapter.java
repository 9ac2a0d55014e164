/*
 * Lets Gson read SettingsRow and its subclasses through FACTORY. Each row object is parsed into a
 * JsonObject, converted into the requested row type, and then has commonSetup run on it. Writing
 * rows produces no output.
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

import java.io.IOException;

public class SettingsRowTypeAdapter extends TypeAdapter {

    public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
        @Override
        @SuppressWarnings("unchecked")
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            Class<? super T> rawType = type.getRawType();
            // Returning null for non-row types lets Gson pick another adapter for them.
            if (!SettingsRow.class.isAssignableFrom(rawType)) return null;

            return (TypeAdapter<T>)new SettingsRowTypeAdapter(gson, type);
        }
    };

    private final TypeToken<?> typeToken;
    private final Gson gson;

    public SettingsRowTypeAdapter(Gson gson, TypeToken<?> typeToken) {
        this.gson = gson;
        this.typeToken = typeToken;
    }

    public SettingsRow readRow(JsonReader reader) throws IOException {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
            return null;
        }

        JsonObject object = gson.getAdapter(JsonObject.class).read(reader);
        SettingsRow row = new SettingsRow();
        // Parsed with the row's own Gson builder rather than the enclosing gson, into the
        // requested row type.
        row = row.createBaseGsonBuilder().create().fromJson(object, typeToken.getType());
        // commonSetup runs on every row read here, after all its fields are filled.
        row.commonSetup();

        return row;
    }

    public void writeRow(JsonWriter writer, SettingsRow row) {
        // Rows are not written.
    }

    @Override
    public Object read(JsonReader reader) throws IOException {
        return this.readRow(reader);
    }

    @Override
    public void write(JsonWriter writer, Object o) {
        this.writeRow(writer, (SettingsRow)o);
    }
}
