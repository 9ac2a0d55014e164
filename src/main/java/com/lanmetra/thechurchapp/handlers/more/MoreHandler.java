/*
 * Holds the content of the "more info" page and supplies its fragment and parser. The content is a
 * title, body text, grouped button items and banner URLs. hasButtons, hasDescription and
 * getBannerUrls give the fragment views of this content that tolerate nulls, and clearData drops
 * all of it. The fragment is created lazily and kept until resetFragment.
 */
package com.lanmetra.thechurchapp.handlers.more;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.dataObjects.Header;
import com.lanmetra.thechurchapp.dataObjects.ItemGroupList;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.util.StringUtil;

import java.net.URL;
import java.util.List;

/**
 * Implements the "more info" page handler.
 */
public class MoreHandler extends NavigationHandler {
    //region Members
    @SerializedName("body")
    @Expose
    public String description;

    public URL mapUrl;
    public URL giveUrl;
    public URL twitterUrl;
    public URL facebookUrl;
    /**
     * Takes precedence over the header's images in getBannerUrls. Null means the header is
     * consulted instead.
     */
    public List<URL> bannerURLs;

    @Expose
    public ItemGroupList itemGroups;

    @Expose
    public String title;

    /**
     * Cached by getFragment and cleared by resetFragment.
     */
    protected MoreFragment fragment;
    //endregion

    /*************************************************************************************************************************************
     * constructors
     *************************************************************************************************************************************/
    //region Constructors
    public MoreHandler() {
        type = HandlerType.MoreInfo;
        bannerURLs = null;
    }
    //endregion


    /*************************************************************************************************************************************
     * clear data
     *************************************************************************************************************************************/
    //region Memory management
    @Override
    public void clearData() {
        // Resets all page content after the base class clears its own state, leaving the handler
        // type and the cached fragment as they are.
        super.clearData();
        title = null;
        description = null;
        itemGroups = null;
        mapUrl = null;
        giveUrl = null;
        bannerURLs = null;
        twitterUrl = null;
        facebookUrl = null;
    }
    //endregion


    /*************************************************************************************************************************************
     * button list management
     *************************************************************************************************************************************/
    //region Button-related methods
    public boolean hasButtons() {
        // Returns false when itemGroups is null, so callers need no null check of their own.
        return itemGroups != null && itemGroups.hasItems();
    }

    public boolean hasButtons(int groupId) {
        return itemGroups != null && itemGroups.hasItems(groupId);
    }

    /**
     * Returns null, not an empty list, when no groups exist.
     */
    public List<NavigationItem> getButtons(int groupId) {
        if (itemGroups != null)
            return itemGroups.getItems(groupId);

        return null;
    }

    public void addButtonItem(int groupId, int index, NavigationItem navigationItem) {
        // The group list is created on the first added button. This overload also passes an
        // explicit position to ItemGroupList.
        if (itemGroups == null)
            itemGroups = new ItemGroupList();

        itemGroups.addItem(groupId, index, navigationItem);
    }

    public void addButtonItem(int groupId, NavigationItem navigationItem) {
        if (itemGroups == null)
            itemGroups = new ItemGroupList();

        itemGroups.addItem(groupId, navigationItem);
    }
    //endregion


    /*************************************************************************************************************************************
     * description
     *************************************************************************************************************************************/
    //region Description
    public boolean hasDescription() {
        return StringUtil.isNotEmpty(description);
    }    //endregion


    /*************************************************************************************************************************************
     * NavigationHandler override methods
     *************************************************************************************************************************************/
    //region Subclass overrides
    @Override
    public void resetFragment() {
        fragment = null;
    }
    //endregion

    public List<URL> getBannerUrls() {
        // Explicit URLs win. Otherwise only a header styled as BANNER supplies its image URLs, and
        // any other case yields null.
        if (bannerURLs != null) {
            return bannerURLs;
        } else {
            if (header != null && header.getStyle() == Header.HeaderStyle.BANNER)
                return header.getImageUrls(-1);
        }

        return null;
    }

    @Override
    public HandlerFragment getFragment() {
        // Created once and reused, so every call returns the same fragment until resetFragment
        // clears it.
        if (fragment == null)
            fragment = new MoreFragment(this);

        return fragment;
    }

    @Override
    public ContentParser getParser() {
        // A new parser is returned on each call.
        return new MoreParser();
    }
}
