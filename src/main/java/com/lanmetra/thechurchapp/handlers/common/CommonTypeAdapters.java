package com.lanmetra.thechurchapp.handlers.common;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;

/**
 * The one factory for the shared value types of the JSON models: Uri and URL as strings.
 */
public final class CommonTypeAdapters {
    public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken) {
            TypeAdapter<T> adapter = UriTypeAdapter.FACTORY.create(gson, typeToken);
            return adapter != null ? adapter : UrlTypeAdapter.FACTORY.create(gson, typeToken);
        }
    };

    private CommonTypeAdapters() {
    }
}
