/*
 * Holds the parsed content of a detail screen: titles, body text, images, an action-sheet block
 * and grouped button items. Buttons go into an ItemGroupList that is created when the first one is
 * added. clearData resets every field so the handler is ready for another parse.
 */
package com.lanmetra.thechurchapp.handlers.detail;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.dataObjects.ItemGroupList;
import com.lanmetra.thechurchapp.handlers.common.FragmentCompatNavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.util.SharingData;
import com.lanmetra.util.StringUtil;

import java.util.List;

/**
 * Simple handler subclass for basic 'detail' type handlers. Expected behavior:
 * <li>Display a script or body of text
 * <li>Display a list of buttons
 * <li>Display an ActionSheet that links to other resources
 */
public class DetailHandler extends FragmentCompatNavigationHandler  {

    @Expose public String appTitle;
    @Expose public String title;
    @Expose public String subtitle;
    @Expose public ImageSet images;
    /**
     * Read from the JSON key actionSheet but never written out, since serialize is false.
     */
    @Expose(serialize = false) @SerializedName("actionSheet") public SharingData sharingData = null;
    @Expose public ItemGroupList itemGroups;

    @Expose @SerializedName("body") public String description;

    protected HandlerFragment fragment = null;

    public DetailHandler() {
        super();

        // Starts non-null so callers have a SharingData before any parse; JSON can still set it to
        // null, which is why hasActionSheetData checks for null.
        this.sharingData = new SharingData();
    }

    /**
     * The group list is created on first use; group and priority are passed through to
     * ItemGroupList unchanged.
     */
    public void addButtonItem(int group, int priority, NavigationItem item) {
        if (this.itemGroups == null)
            this.itemGroups = new ItemGroupList();

        this.itemGroups.addItem(group, priority, item);
    }

    public void addButtonItem(int group, NavigationItem item) {
        if (this.itemGroups == null)
            this.itemGroups = new ItemGroupList();

        this.itemGroups.addItem(group, item);
    }

    @Override
    public void clearData() {
        super.clearData();

        this.appTitle = null;
        this.title = null;
        this.subtitle = null;
        this.description = null;
        this.itemGroups = null;
        this.images = null;

        // Reset to a fresh object rather than null, matching the constructor.
        this.sharingData = new SharingData();
    }

    public List<NavigationItem> getButtons(int group) {
        if (this.itemGroups != null)
            return this.itemGroups.getItems(group);

        // Returns null, not an empty list, when no button was ever added.
        return null;
    }

    public String getHeaderTitle() {
        // header comes from the base handler; the result is null when there is none.
        return header != null ? header.title : null;
    }

    /**
     * The base title wins; this.title is used only when the base title has no text, for example
     * when it is null or empty.
     */
    @Override
    public String getTitle() {
        // check the base handler's title
        String title = super.getTitle();

        // if not set, check local title
        if (!StringUtil.hasText(title))
            title = this.title;

        return title;
    }

    public boolean hasActionSheetData() {
        return sharingData != null && sharingData.isAvailable();
    }

    public boolean hasButtons() {
        return this.itemGroups != null && this.itemGroups.hasItems();
    }

    public boolean hasButtons(int group) {
        return this.itemGroups != null && this.itemGroups.hasItems(group);
    }
}
