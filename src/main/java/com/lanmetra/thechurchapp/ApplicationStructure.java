/*
 * Home navigation handler that describes the app's top-level structure and opens MainActivity.
 * Gson fills its item list through createGsonBuilder, which parses into this same object rather
 * than a new one. Its parser is an XmlStructureParser.
 */
package com.lanmetra.thechurchapp;

import android.content.Context;
import android.content.Intent;

import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandlerAdapter;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.util.ApplicationInstance;

import java.lang.reflect.Type;
import java.util.List;

public class ApplicationStructure extends NavigationHandler {

    @Expose
    @SerializedName("items")
    public List<NavigationItem> navigationItems;

    public ApplicationStructure() {
        type = HandlerType.Home;
        handlerName = "home";
    }

    @Override
    public Class<?> getTargetActivityClass() {
        return MainActivity.class;
    }

    @Override
    public Intent getIntent(Context context) {
        final Intent intent = super.getIntent(context);
        // Brings an existing MainActivity to the front, clears the activities above it, and adds
        // the home instance's app key to the intent.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("appKey", ApplicationInstance.getHomeInstance().getAppKey());
        return intent;
    }

    @Override
    public GsonBuilder createBaseGsonBuilder() {
        return new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .registerTypeAdapterFactory(NavigationHandlerAdapter.HANDLER_FACTORY);
    }

    @Override public GsonBuilder createGsonBuilder() {
        final ApplicationStructure singleton = this;
        // The InstanceCreator gives Gson this object for the class, so parsing fills this object's
        // fields in place.
        return createBaseGsonBuilder().registerTypeAdapter(getClass(), new InstanceCreator<ApplicationStructure>() {
            @Override
            public ApplicationStructure createInstance(Type type) {
                return singleton;
            }
        });
    }

    @Override
    public boolean hasData() {
        return true;
    }

    public boolean hasContent() {
        // False for both a null and an empty list.
        return navigationItems != null && navigationItems.size() > 0;
    }

    @Override
    public ContentParser getParser() {
        return new XmlStructureParser();
    }
}
