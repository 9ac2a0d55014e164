package com.lanmetra.thechurchapp.handlers.common;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.lanmetra.util.StringUtil;

import java.io.IOException;

/**
 * Gson adapter for fields declared as BaseHandler, NavigationHandler or ContentHandler: the
 * object's "type" names the handler in the NavigationHandler registry (first word, as in
 * CreateHandler), and the rest of the object fills that handler. Written handlers carry their
 * "type" back.
 */
public final class NavigationHandlerAdapter extends TypeAdapter<BaseHandler> {
    public static final TypeAdapterFactory HANDLER_FACTORY = new TypeAdapterFactory() {
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken) {
            Class<? super T> rawType = typeToken.getRawType();
            // Concrete handler classes are read field by field; only the declared base types
            // are resolved by name.
            if (rawType != BaseHandler.class && rawType != NavigationHandler.class && rawType != ContentHandler.class) {
                return null;
            }

            //noinspection unchecked
            return (TypeAdapter<T>) new NavigationHandlerAdapter(gson, rawType);
        }
    };

    private final Gson gson;
    private final Class<?> declaredType;

    public NavigationHandlerAdapter(Gson gson, Class<?> declaredType) {
        this.gson = gson;
        this.declaredType = declaredType;
    }

    /**
     * An object of an unknown type, or of a type that does not fit the field, reads as a plain
     * NavigationHandler (or null where that does not fit either).
     */
    @Override
    public BaseHandler read(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }

        JsonObject obj = gson.getAdapter(JsonObject.class).read(in);
        String type = StringUtil.getString(obj, "type");

        BaseHandler handler = NavigationHandler.createHandler(type);
        if (handler != null && declaredType.isInstance(handler)) {
            // The handler's own builder fills the instance made by the registry.
            handler.createGsonBuilder().create().fromJson(obj, handler.getClass());
            return handler;
        }

        if (!declaredType.isAssignableFrom(NavigationHandler.class)) {
            return null;
        }
        NavigationHandler plain = new NavigationHandler().createBaseGsonBuilder().create()
                .getDelegateAdapter(HANDLER_FACTORY, TypeToken.get(NavigationHandler.class)).fromJsonTree(obj);
        plain.handlerName = type;
        return plain;
    }

    @Override
    public void write(JsonWriter out, BaseHandler value) throws IOException {
        if (value == null) {
            out.nullValue();
            return;
        }

        // Written by the handler's own builder, as it is read.
        Class<?> valueClass = value.getClass();
        JsonObject obj;
        if (valueClass == BaseHandler.class || valueClass == NavigationHandler.class || valueClass == ContentHandler.class) {
            @SuppressWarnings("unchecked")
            TypeAdapter<BaseHandler> delegate = (TypeAdapter<BaseHandler>) value.createBaseGsonBuilder().create()
                    .getDelegateAdapter(HANDLER_FACTORY, TypeToken.get(valueClass));
            obj = delegate.toJsonTree(value).getAsJsonObject();
        } else {
            obj = value.createBaseGsonBuilder().create().toJsonTree(value).getAsJsonObject();
        }
        String type = NavigationHandler.getTypeName(value);
        if (type != null) {
            obj.addProperty("type", type);
        }
        gson.getAdapter(JsonElement.class).write(out, obj);
    }
}
