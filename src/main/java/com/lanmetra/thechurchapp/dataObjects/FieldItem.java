/*
 * A navigation item that can be passed between Android components as a Parcel. It carries a title,
 * a subtitle, a handler name, an optional URI and a string-to-string parameter map. writeToParcel
 * and the private Parcel constructor must keep the same field order: three strings, the URI as a
 * string, the parameter keys, the parameter values, a presence byte, then the handler. When the
 * inherited actions field is null and a handler name is set, getNavigationHandler asks
 * NavigationHandler.CreateHandler for a handler, copies every parameter into it as an extra,
 * stores it, and then returns the base class result.
 */
package com.lanmetra.thechurchapp.dataObjects;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FieldItem extends NavigationItem implements Parcelable {
    public FieldItem() {
        super();
        params = new HashMap<>();
    }
    /**
     * Both constructors create this map empty, so putParam and getNavigationHandler can use it
     * without a null check.
     */
    protected HashMap<String, String> params;

    private FieldItem(Parcel in) {
        title = in.readString();
        subtitle = in.readString();
        handlerName = in.readString();
        String uriStr = in.readString();
        // The writer stores an empty string for a missing URI, so this check turns that back into
        // a null uri instead of parsing an empty one.
        if (StringUtil.hasText(uriStr))
            uri = Uri.parse(uriStr);

        // Keys and values arrive as two parallel lists written in the same iteration order, so
        // index i of each list forms one entry.
        ArrayList<String> paramKeys = in.createStringArrayList();
        ArrayList<String> paramValues = in.createStringArrayList();
        params = new HashMap<>();
        for (int i = 0; i < paramKeys.size(); i++) {
            params.put(paramKeys.get(i), paramValues.get(i));
        }

        // One byte tells whether a handler follows; without it the reader could not know whether
        // to read a parcelable next.
        boolean hasHandler = in.readByte() > 0;
        if (hasHandler) {
            setNavigationHandler((NavigationHandler) in.readParcelable(NavigationHandler.class.getClassLoader()));
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(subtitle);
        dest.writeString(handlerName);
        dest.writeString(uri != null ? uri.toString() : "");
        // The map is flattened into two lists filled from one entrySet walk, so keys and values
        // line up by index; a null map writes two empty lists.
        ArrayList<String> paramKeys = new ArrayList<>();
        ArrayList<String> paramValues = new ArrayList<>();
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                paramKeys.add(param.getKey().toString());
                paramValues.add(param.getValue().toString());
            }
        }
        dest.writeStringList(paramKeys);
        dest.writeStringList(paramValues);

        // This calls the overridden getter, so a handler not yet built is created from handlerName
        // here and then written as well.
        NavigationHandler handler = getNavigationHandler();
        boolean hasHandler = handler != null;
        dest.writeByte((byte)(hasHandler ? 1 : 0));
        if (hasHandler) {
            dest.writeParcelable(handler, 0);
	    }
    }

    public static final Parcelable.Creator<FieldItem> CREATOR
            = new Parcelable.Creator<FieldItem>() {
        @Override
        public FieldItem createFromParcel(Parcel in) {
            return new FieldItem(in);
        }

        @Override
        public FieldItem[] newArray(int size) {
            return new FieldItem[size];
        }
    };

    @Override
    public NavigationHandler getNavigationHandler() {
        //custom logic for this class
        if (actions == null && handlerName != null) {
            NavigationHandler handler = NavigationHandler.CreateHandler(handlerName, uri);

            // Extras are copied from params before the handler is stored, so a handler built here
            // carries every parameter added by putParam or read from the parcel.
            if (handler != null && !params.isEmpty()) {
                for (Map.Entry<String, String> param : params.entrySet()) {
                    handler.setExtra(param.getKey().toString(), param.getValue().toString());
                }
            }
            setNavigationHandler(handler);
        }
        //base implementation
        return super.getNavigationHandler();
    }

    /**
     * Adds or overwrites one parameter; it reaches the handler as an extra when
     * getNavigationHandler builds one.
     */
    public void putParam(String name, String val) {
        params.put(name, val);
    }
}
