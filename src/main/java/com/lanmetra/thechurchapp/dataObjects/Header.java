/*
 * A header model holding a styled list of HeaderItem entries. Content handlers can refresh the
 * first item, and that item is restored after a failed sign-in. onParseComplete runs
 * loadItemContent and registers a local broadcast receiver for authentication events: a successful
 * FINISHED event reloads content, and an unsuccessful one calls resetItemContent. loadItemContent
 * takes copies of the first two items once, then hooks each ItemContentHandler action on item 0 so
 * that its property changes merge into that item. resetItemContent swaps those copies back in.
 */
package com.lanmetra.thechurchapp.dataObjects;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.databinding.Observable;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.auth.AuthHandler;
import com.lanmetra.thechurchapp.handlers.common.BaseHandler;
import com.lanmetra.thechurchapp.handlers.common.ItemContentHandler;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

public class Header extends ItemList<HeaderItem> {
    @Expose
    public String title = null;

    @Expose
    @SerializedName("color")
    public String tintColorHex;

    @Expose
    private HeaderStyle style = HeaderStyle.BANNER;
    /**
     * Copies of items 0 and 1 taken before any content is merged in; null means no snapshot is
     * held.
     */
    private ArrayList<HeaderItem> defaultItems = null;
    /**
     * Actions that already merge into the first item, so a later load adds no second callback.
     */
    private final Set<BaseHandler> mergingActions = Collections.newSetFromMap(new IdentityHashMap<BaseHandler, Boolean>());

    public enum HeaderStyle {
        NONE, @SerializedName("banner")BANNER, @SerializedName("featured")FEATURED,  @SerializedName("icon")ICON
    }

    /**
     * Replaces all items with the snapshot, so items beyond the first two are dropped as well; the
     * snapshot is then discarded so the next loadItemContent takes a fresh one.
     */
    private void resetItemContent() {
        if (defaultItems != null) {
            items.clear();
            items.addAll(defaultItems);
            defaultItems.clear();
            defaultItems = null;
        }
    }

    /**
     * A null or empty list forces NONE, whatever style is configured.
     */
    public HeaderStyle getStyle() {
        return items == null || items.isEmpty() ? HeaderStyle.NONE : style;
    }

    /**
     * A position beyond the end is clamped, so position 10 on a three-item list appends at index
     * 3.
     */
    public void addItem(HeaderItem item, int position) {
        init();
        position = Math.min(items.size(), position);
        items.add(position, item);
    }

    /**
     * Returns null when there are no items, but an empty list when items exist and none of them
     * yields a URL.
     */
    public java.util.List<URL> getImageUrls(final int screenWidth) {
        if (items == null || items.isEmpty()) { return null; }

        ArrayList<URL> urls = new ArrayList<>();

        for (HeaderItem item : items) {
            URL url = item.getImageUrl(screenWidth);
            if (url != null) {
                urls.add(url);
            }
        }

        return urls;
    }

    public void loadItemContent() {
        if (items == null || items.isEmpty()) { return; }

        // A snapshot is taken only when none exists, so repeated loads keep the copies made before
        // any merge.
        if (defaultItems == null) {
            defaultItems = new ArrayList<>();
            if (items.size() > 0) {
                defaultItems.add(items.get(0).copy());
            }
            if (items.size() > 1) {
                defaultItems.add(items.get(1).copy());
            }
        }

        if (items.get(0) != null) {
            for (BaseHandler action: items.get(0).getActions()) {
                if (ItemContentHandler.class.isAssignableFrom(action.getClass())) {
                    final ItemContentHandler contentHandler = (ItemContentHandler)action;
                    // Set.add returns false for an action already seen, compared by identity, so
                    // each action gets one callback however often this runs, while loadData still
                    // fires every time.
                    if (mergingActions.add(action)) {
                        action.addOnPropertyChangedCallback(new Observable.OnPropertyChangedCallback() {
                            @Override
                            public void onPropertyChanged(Observable sender, int i) {
                                // The callback reads items.get(0) when it fires, so after a reset
                                // it merges into whichever item now sits at index 0.
                                if (items.get(0) != null) {
                                    contentHandler.mergeInto(items.get(0));
                                    items.get(0).notifyChange();
                                }
                            }
                        });
                    }
                    action.loadData();
                }
            }
        }
    }

    public void onParseComplete() {
        loadItemContent();

        final Header header = this;
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only FINISHED events act; a missing success extra counts as failure and triggers
                // a reset.
                AuthHandler.AuthEventType eventType = (AuthHandler.AuthEventType) intent.getSerializableExtra("eventType");
                if (eventType == AuthHandler.AuthEventType.FINISHED) {
                    if (intent.getBooleanExtra("success", false)) {
                        header.loadItemContent();
                    } else {
                        header.resetItemContent();
                    }
                }
            }
        };

        LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).registerReceiver(receiver, new IntentFilter(AuthHandler.EVENT_TAG));
    }

    public void setStyle(HeaderStyle style) {
        this.style = style;
    }
}
