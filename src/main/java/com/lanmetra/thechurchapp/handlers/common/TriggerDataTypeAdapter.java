/*
 * Gson adapter that reads and writes TriggerData objects, choosing the concrete class from the
 * JSON "type" field. FACTORY hands the adapter to Gson for TriggerData and its subclasses. Reading
 * buffers the whole object, chooses the class, then binds the object with that class's own Gson
 * builder. Writing goes through the value's own builder as well.
 */
package com.lanmetra.thechurchapp.handlers.common;

import com.google.gson.Gson;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.lanmetra.thechurchapp.dataObjects.GeofenceTriggerData;
import com.lanmetra.thechurchapp.dataObjects.TriggerData;
import com.lanmetra.util.StringUtil;

import java.io.IOException;

public final class TriggerDataTypeAdapter extends TypeAdapter {
    public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken) {
            Class<? super T> rawType = typeToken.getRawType();
            if (!TriggerData.class.isAssignableFrom(rawType)) {
                // Returning null lets Gson fall through to other factories for unrelated types.
                return null;
            }

            //noinspection unchecked
            return (TypeAdapter<T>) new TriggerDataTypeAdapter(gson, typeToken);
        }
    };

    private final Gson gson;
    private final TypeToken<?> typeToken;

    public TriggerDataTypeAdapter(Gson gson, TypeToken<?> typeToken) {
        this.gson = gson;
        this.typeToken = typeToken;
    }

    private TriggerData newTriggerData(String type) {
        // No type means no trigger, so readTriggerData returns null for that object.
        if (type == null)
            return null;

        if (type.equals("geofence"))
            return new GeofenceTriggerData();

        // Any type other than geofence falls back to the base class.
        return new TriggerData();
    }

    public void writeTriggerData(JsonWriter out, TriggerData value) {
        // Written with the trigger's own builder, so "type" is kept for reading it back.
        gson.toJson(value != null ? value.createBaseGsonBuilder().create().toJsonTree(value) : JsonNull.INSTANCE, out);
    }

    public TriggerData readTriggerData(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        } else {
            // The whole object is buffered so its type can be read before the class is chosen,
            // whatever order the fields arrive in.
            JsonObject obj = gson.getAdapter(JsonObject.class).read(in);
            String type = StringUtil.getString(obj, "type");

            TriggerData data = newTriggerData(type);
            if (data != null) {
                // The blank instance only chooses the builder and class; fromJson returns a new
                // object built from obj.
                data = data.createBaseGsonBuilder().create().fromJson(obj, data.getClass());
            }

            return data;
        }
    }

    @Override public Object read(JsonReader in) throws IOException {
        return readTriggerData(in);
    }

    @Override public void write(JsonWriter out, Object value) {
        writeTriggerData(out, (TriggerData)value);
    }
}
