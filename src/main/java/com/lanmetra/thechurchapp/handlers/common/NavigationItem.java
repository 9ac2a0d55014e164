/*
 * A navigation entry: a title, icon, subtitle and images, plus a list of handler actions whose
 * first NavigationHandler runs when the entry is opened. setNavigationHandler replaces the actions
 * with that one handler and caches it. getNavigationHandler looks the handler up and caches it
 * when only the actions list was filled in, and for button items it marks the handler external on
 * every fetch. hideItem uses that same handler to hide entries whose feed URI contains
 * itunes.apple.com.
 */
package com.lanmetra.thechurchapp.handlers.common;

import android.net.Uri;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;

import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

public class NavigationItem extends android.databinding.BaseObservable implements Serializable {
    @Expose public String title;
    public String icon;
    public String handlerName;
    public Uri uri;
    @Expose public String subtitle;
    private boolean isButton;
    private String priorityName;

    /**
     * Cached first NavigationHandler from actions; setNavigationHandler keeps the two in step.
     */
    protected NavigationHandler defaultHandler;
    @Expose public ArrayList<BaseHandler> actions;

    @Expose public ImageSet images;

    public NavigationItem() {}

    public NavigationItem(NavigationHandler navItemHandler) {
        this.setNavigationHandler(navItemHandler);
        isButton = false;
    }

    /**
     * Starts with an empty NavigationHandler so getNavigationHandler has something to return.
     */
    public NavigationItem(boolean isButton) {
        setNavigationHandler(new NavigationHandler());
        this.isButton = isButton;
    }

    /**
     * nameResId is a string resource id, resolved through the app context. The item is always a button,
     * so its handler is forced external whenever it is fetched.
     */
    public static NavigationItem createNavigationItem(int nameResId, String handler, URL url) {
        NavigationItem item = new NavigationItem(true);
        // getString throws Resources.NotFoundException for an id that is not a string resource.
        item.setName(TheChurchApp.getAppContext().getResources().getString(nameResId));
        item.setNavigationHandler(NavigationHandler.CreateHandler(handler, url));
        return item;
    }

    public NavigationItem copy() {
        // Only title, icon, handler and the button flag carry over; subtitle, images and
        // priorityName stay unset, and the handler instance is shared with this item, not copied.
        NavigationItem copy = new NavigationItem(isButton);
        copy.title = this.title;
        copy.icon = this.icon;
        copy.setNavigationHandler(this.getNavigationHandler());
        copy.isButton = this.isButton;
        return copy;
    }

    public ArrayList<BaseHandler> getActions() {
        return actions;
    }

    public String getName() {
        return this.title;
    }

    /**
     * Returns the handler that will trigger for this navigation item. If multiple handlers are associated with it,
     * it always gets the first navigation handler.
     * @return The handler that will trigger when this nav item's target is launched.
     */
    public NavigationHandler getNavigationHandler() {
        // defaultHandler can be null while actions is set, for example when only the actions list
        // was filled in. In that case the first NavigationHandler in the list is found and cached,
        // and any other actions before it are skipped.
        if (defaultHandler == null && this.actions != null) {
            Iterator<BaseHandler> iterator = actions.iterator();
            while (iterator.hasNext()) {
                BaseHandler action = iterator.next();
                if (NavigationHandler.class.isAssignableFrom(action.getClass())) {
                    defaultHandler = (NavigationHandler)action;
                    break;
                }
            }
        }
        if (this.isButton() && defaultHandler != null) {
            // Runs on each fetch rather than once, so a handler set later on a button is still
            // forced external.
            defaultHandler.forceExternal();
        }
        return defaultHandler;
    }

    public boolean hideItem() {
        boolean hide = false;

        NavigationHandler navHandler = getNavigationHandler();

        if (navHandler != null) {
            // Matched as plain text anywhere in the feed URI.
            if (navHandler.feedUri != null && navHandler.feedUri.toString().contains("itunes.apple.com")) {
                hide = true;
            }
        }

        return hide;
    }

    public boolean isButton() {
        return isButton;
    }

    /**
     * Resets the entry for reuse but keeps subtitle, images, isButton and priorityName.
     */
    public void reuse() {
        this.title = null;
        this.icon = null;
        this.setNavigationHandler(new NavigationHandler());
    }

    public void setName(String name) {
        this.title = name;
    }

    public void setNavigationHandler(NavigationHandler handler) {
        // Replaces any earlier actions, so an item that had several actions keeps only this
        // handler.
        actions = new ArrayList<>();
        actions.add(handler);
        this.defaultHandler = handler;
    }

    public void setPriorityName(String priorityName) {
        this.priorityName = priorityName;
    }
}
