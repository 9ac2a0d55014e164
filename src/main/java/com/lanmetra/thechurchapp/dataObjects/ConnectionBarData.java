/*
 * Bindable state for a connection bar: visibility, text, and expandable and expanded flags. It
 * also has actions that open the status, giving and website pages in an external browser, or open
 * media downloads, through NavigationHandler using the current activity. toggleExpandedState is
 * the one method that calls notifyChange, so the plain setters do not refresh bound views.
 */
package com.lanmetra.thechurchapp.dataObjects;

import android.databinding.BaseObservable;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.ApiConfig;
import com.lanmetra.thechurchapp.ecclesiahollywood.R;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.ServiceLocator;

public final class ConnectionBarData extends BaseObservable {
    private boolean visible;
    private boolean expandable;
    private boolean expanded;
    private String text;

    public final String getText() {
        return this.text;
    }

    public final void setText(String value) {
        this.text = value;
    }

    public final boolean getVisible() {
        return this.visible;
    }

    public final void setVisible(boolean value) {
        this.visible = value;
    }

    public final String getGivingUrl() {
        // The value is read again on every call from the current instance's constants under
        // "giving_url". A value that is not a String throws ClassCastException here.
        return (String) ServiceLocator.INSTANCE.getHolder().getCurrentInstance().getConstants().get("giving_url");
    }

    public final String getWebsiteUrl() {
        return (String) ServiceLocator.INSTANCE.getHolder().getCurrentInstance().getConstants().get("website_url");
    }
    public final boolean getExpandable() {
        return this.expandable;
    }

    public final void setExpandable(boolean value) {
        this.expandable = value;
    }

    public final boolean getExpanded() {
        return this.expanded;
    }

    public final void setExpanded(boolean value) {
        this.expanded = value;
    }

    /**
     * Flips the flag and then notifies every bound property, unlike setExpanded.
     */
    public final void toggleExpandedState() {
        this.expanded = !this.expanded;
        this.notifyChange();
    }

    public final void dispatchStatusPage() {
        // The status URL comes from resources and is passed through ApiConfig.resolveUrl before
        // being opened.
        NavigationHandler.navigate("externalBrowser", ApiConfig.resolveUrl(TheChurchApp.getAppContext().getString(R.string.status_url)), TheChurchApp.getCurrentActivity());
    }

    public final void dispatchGiving() {
        NavigationHandler.navigate("externalBrowser", this.getGivingUrl(), TheChurchApp.getCurrentActivity());
    }

    public final void dispatchWebsite() {
        NavigationHandler.navigate("externalBrowser", this.getWebsiteUrl(), TheChurchApp.getCurrentActivity());
    }

    public final void dispatchMediaDownloads() {
        // No URL applies to this destination.
        NavigationHandler.navigate("mediaDownloads", null, TheChurchApp.getCurrentActivity());
    }
}
