package com.lanmetra.thechurchapp.handlers.table;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.handlers.common.BaseHandler;
import com.lanmetra.thechurchapp.handlers.common.CommonTypeAdapters;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandlerAdapter;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.util.SharingData;

import java.net.URL;
import java.util.Date;

/**
 * One row of a table feed: a navigation item ("title", "subtitle", "images", "actions") with a
 * server id, a date and share data. The row's handler is its first action.
 */
public class TableRow extends NavigationItem {
    @Expose
    @SerializedName("sapid")
    public String sapId;

    @Expose
    public Date date;

    @Expose(serialize = false)
    @SerializedName("actionSheet")
    public SharingData sharingData;

    /**
     * Name of a bundled image used instead of the row's images.
     */
    protected String assetKey;

    public TableRow() {
        super();
    }

    /**
     * The first action, whatever its kind; null for a row without actions (a header row).
     */
    public BaseHandler getHandler() {
        return actions != null && !actions.isEmpty() ? actions.get(0) : null;
    }

    public String getAlternative() {
        return subtitle;
    }

    public Date getDate() {
        return date;
    }

    public SharingData getSharingData() {
        return sharingData;
    }

    public void setAssetKey(String assetKey) {
        this.assetKey = assetKey;
    }

    public URL getOptimalUrl(int width, int height, String type) {
        return images != null ? images.getOptimalUrl(width, height, type) : null;
    }

    /**
     * The cache key of the best image; the asset key when one is set.
     */
    public String getOptimalKey(int width, int height, String type) {
        if (assetKey != null) {
            return assetKey;
        }
        return images != null ? images.getOptimalKey(width, height, type) : null;
    }

    public GsonBuilder createBaseGsonBuilder() {
        return new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .registerTypeAdapterFactory(CommonTypeAdapters.FACTORY)
                .registerTypeAdapterFactory(NavigationHandlerAdapter.HANDLER_FACTORY);
    }
}
