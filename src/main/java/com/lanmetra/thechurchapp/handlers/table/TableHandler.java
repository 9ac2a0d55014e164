/*
 * Navigation handler for a list feed whose "items" are parsed into TableRow objects. getFragment
 * builds a PlainTableView once and reuses it until resetFragment drops it; subclasses swap in
 * their own view by overriding getFragment. The header helpers read the inherited header.
 * dispatchNavigationItems navigates every row whose first action is a NavigationHandler.
 */
package com.lanmetra.thechurchapp.handlers.table;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.dataObjects.HeaderItem;
import com.lanmetra.thechurchapp.handlers.common.BaseHandler;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

import java.net.URL;
import java.util.List;

/**
 * The JSON list ("list"): {"header":{…},"items":[rows…]}, shown by PlainTableView.
 */
public class TableHandler extends NavigationHandler {
    @Expose
    @SerializedName("items")
    public List<TableRow> tableRows;

    /**
     * The cached view, shared with subclasses that build a different fragment.
     */
    protected HandlerFragment fragment = null;

    public TableHandler() {
        super();
        type = HandlerType.List;
    }

    @Override
    public HandlerFragment getFragment() {
        if (fragment == null) {
            fragment = new PlainTableView(this);
        }
        return fragment;
    }

    @Override
    public void resetFragment() {
        fragment = null;
    }

    public HeaderItem getHeaderItem(int position) {
        // A missing header gives null instead of failing.
        return header != null ? header.getItem(position) : null;
    }

    public String getHeaderTitle() {
        return header != null ? header.title : null;
    }

    /**
     * The image of the first header item at screen width.
     */
    public URL getBannerUrl() {
        HeaderItem item = getHeaderItem(0);
        // Asks the first header item for an image at the display's width in pixels.
        return item != null ? item.getImageUrl(TheChurchApp.getAppContext().getResources().getDisplayMetrics().widthPixels) : null;
    }

    /**
     * Opens the handler of every row, e.g. the commands a server sends back.
     */
    public void dispatchNavigationItems() {
        if (tableRows == null) {
            return;
        }

        // Prefers the activity on screen so navigation starts from it; falls back to the
        // application context when there is none.
        Context context = TheChurchApp.getCurrentActivity() != null ? TheChurchApp.getCurrentActivity() : TheChurchApp.getAppContext();
        for (TableRow row : tableRows) {
            BaseHandler handler = row.getHandler();
            // Rows are navigated in list order; rows without actions have a null handler and are
            // skipped.
            if (handler instanceof NavigationHandler) {
                ((NavigationHandler) handler).navigate(context);
            }
        }
    }
}
