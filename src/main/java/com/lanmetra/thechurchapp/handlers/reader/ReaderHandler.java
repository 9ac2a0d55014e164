/*
 * Table handler for articles read one at a time in a ReaderFragment, shown in
 * FullscreenFragmentActivity. Read state lives in its own private SharedPreferences file as a true
 * flag per row key, so it outlasts the process. selectedIndex travels through a Parcel after the
 * superclass fields.
 */
package com.lanmetra.thechurchapp.handlers.reader;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import com.lanmetra.thechurchapp.FullscreenFragmentActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.browser.BrowserContentHandler;
import com.lanmetra.thechurchapp.handlers.common.BaseHandler;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.table.TableHandler;
import com.lanmetra.thechurchapp.handlers.table.TableRow;

import java.net.URL;

/**
 * A list of articles read page by page (ReaderFragment). selectedIndex is the row on screen; the
 * rows read are remembered across runs.
 */
public class ReaderHandler extends TableHandler {
    private static final String READ_ITEMS_PREFERENCES = "reader_read_items";

    public int selectedIndex = 0;

    public ReaderHandler() {
        super();
        type = HandlerType.Reader;
    }

    @Override
    public HandlerFragment getFragment() {
        // The fragment is built once and reused until the field is cleared.
        if (fragment == null) {
            fragment = new ReaderFragment(this);
        }
        return fragment;
    }

    @Override
    public Class<?> getTargetActivityClass() {
        return FullscreenFragmentActivity.class;
    }

    /**
     * A separate preferences file keeps the read flags apart from the app's other settings.
     */
    private static SharedPreferences getReadItems() {
        return TheChurchApp.getAppContext().getSharedPreferences(READ_ITEMS_PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * The row's id: its sapid, else the address of its page, else its title.
     */
    private static String getItemKey(TableRow row) {
        // Example: a row with no sapid whose handler is a BrowserContentHandler with a content URL
        // is keyed by that URL; a row with neither is keyed by its name.
        if (row.sapId != null) {
            return row.sapId;
        }
        BaseHandler handler = row.getHandler();
        URL url = handler instanceof BrowserContentHandler ? ((BrowserContentHandler) handler).getContentUrl() : null;
        return url != null ? url.toString() : row.getName();
    }

    public void setItemRead(TableRow row) {
        String key = row != null ? getItemKey(row) : null;
        // A null row or key is never stored, and isItemRead reports it as unread.
        if (key != null) {
            getReadItems().edit().putBoolean(key, true).apply();
        }
    }

    public boolean isItemRead(TableRow row) {
        String key = row != null ? getItemKey(row) : null;
        // Keys never marked read default to false.
        return key != null && getReadItems().getBoolean(key, false);
    }

    public static final Parcelable.Creator<NavigationHandler> CREATOR = new NavigationHandler.NavigationHandlerCreator();

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // selectedIndex is written after the superclass's fields, and readFromParcel must read it
        // back in the same position.
        super.writeToParcel(dest, flags);
        dest.writeInt(selectedIndex);
    }

    @Override
    public void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        selectedIndex = in.readInt();
    }
}
