/*
 * Gson adapter that stores android.net.Uri values as their string form and parses them back
 * through StringUtil.toUri. FACTORY offers the adapter for Uri and its subclasses and returns null
 * for any other type, so Gson tries other adapters.
 */
package com.lanmetra.thechurchapp.handlers.common;

import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.lanmetra.util.StringUtil;

import java.io.IOException;

public final class UriTypeAdapter extends TypeAdapter {
    public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken) {
            Class<? super T> rawType = typeToken.getRawType();
            if (!Uri.class.isAssignableFrom(rawType)) {
                return null;
            }

            //noinspection unchecked
            return (TypeAdapter<T>) new UriTypeAdapter(gson, typeToken);
        }
    };

    private final Gson gson;
    private final TypeToken<?> typeToken;

    public UriTypeAdapter(Gson gson, TypeToken<?> typeToken) {
        this.gson = gson;
        this.typeToken = typeToken;
    }

    public void writeUri(JsonWriter out, Uri value) throws IOException {
        // A null Uri becomes a JSON null, which readUri turns back into null.
        if (value == null) {
            out.nullValue();
            return;
        } else {
            out.value(value.toString());
        }
    }

    public Uri readUri(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        } else {
            // nextString also accepts a JSON number; any other token, such as an object, makes
            // JsonReader throw.
            return StringUtil.toUri("UrlTypeAdapter", in.nextString());
        }
    }

    @Override public Object read(JsonReader in) throws IOException {
        return readUri(in);
    }

    @Override public void write(JsonWriter out, Object value) throws IOException {
        writeUri(out, (Uri)value);
    }
}
