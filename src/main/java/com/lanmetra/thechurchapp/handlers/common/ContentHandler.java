package com.lanmetra.thechurchapp.handlers.common;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

/**
 * A handler that holds content for another screen (a row's page, a carousel item, a header
 * item) rather than being navigated to. Whoever waits for the content is told through
 * ContentLoadedListener once it is parsed.
 */
public class ContentHandler extends BaseHandler {
    public interface ContentLoadedListener {
        void onContentLoaded(ContentHandler contentHandler);
    }

    @Expose
    public String title;

    protected ContentLoadedListener contentLoadedListener;

    public ContentHandler() {
        super();
    }

    public void setContentLoadedListener(ContentLoadedListener listener) {
        this.contentLoadedListener = listener;
    }

    @Override
    protected void onParseCompleted() {
        super.onParseCompleted();

        if (contentLoadedListener != null) {
            contentLoadedListener.onContentLoaded(this);
        }
    }

    /*************************************/
    /************* PARCELABLE ************/
    /*************************************/

    public static final Parcelable.Creator<ContentHandler> CREATOR = new ContentHandlerCreator();

    public static class ContentHandlerCreator extends HandlerCreator<ContentHandler> {
        @Override
        public ContentHandler[] newArray(int size) {
            return new ContentHandler[size];
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(title);
    }

    @Override
    public void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        title = in.readString();
    }
}
