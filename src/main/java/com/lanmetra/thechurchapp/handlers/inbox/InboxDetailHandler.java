package com.lanmetra.thechurchapp.handlers.inbox;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.detail.DetailHandler;

import java.util.Date;

/**
 * One inbox message, the action of an inbox row. Its content comes with the row's JSON, so a
 * message without a feed has its data from the start.
 */
public class InboxDetailHandler extends DetailHandler {
    @Expose public Date date;

    public InboxDetailHandler() {
        super();
        this.type = HandlerType.InboxDetail;
    }

    @Override
    public HandlerFragment getFragment() {
        if (fragment == null) {
            fragment = new InboxDetailFragment(this);
        }
        return fragment;
    }

    @Override
    public void resetFragment() {
        fragment = null;
    }

    @Override
    public boolean hasData() {
        return getFeedSource() == null || super.hasData();
    }

    @Override
    public void clearData() {
        super.clearData();
        this.date = null;
    }

    public static final Parcelable.Creator<NavigationHandler> CREATOR = new NavigationHandler.NavigationHandlerCreator();

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // The message itself travels as its JSON.
        dest.writeString(toJson());
    }

    @Override
    public void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        parseJson(in.readString());
    }
}
