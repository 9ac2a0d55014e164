/*
 * Adds a body text to the base content handler, marks the type as CarouselContent, and carries the
 * body through a Parcel after the base fields.
 */
package com.lanmetra.thechurchapp.handlers.table;

import android.os.Parcel;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.handlers.common.ContentHandler;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;

/**
 * The text of one carousel item ({"title":…,"body":…}), given inline or at its feed URL.
 */
public class CarouselContentHandler extends ContentHandler {
    @Expose
    public String body;

    public CarouselContentHandler() {
        super();
        type = HandlerType.CarouselContent;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Written after the base fields; readFromParcel reads them back in the same order.
        dest.writeString(body);
    }

    @Override
    public void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        body = in.readString();
    }
}
