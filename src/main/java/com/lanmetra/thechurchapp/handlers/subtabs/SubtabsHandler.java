/*
 * Holds a sub-tab navigation item's list of child NavigationItems, filled by Gson from "items" or
 * by SubtabsParser from XML. getFragment creates one SubtabsFragment bound to this handler and
 * returns it until resetFragment clears it. hasContent tells the fragment whether any tabs exist.
 */
package com.lanmetra.thechurchapp.handlers.subtabs;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;

import java.util.ArrayList;
import java.util.List;

public class SubtabsHandler extends NavigationHandler
{
    /******************************************************************/
    /* region Attributes */

    @SuppressWarnings("unused")
    private static final String TAG = "SubtabsHandler";
    /**
     * Cached fragment; getFragment fills it and resetFragment clears it.
     */
    protected HandlerFragment fragment = null;

    /**
     * Shared list: the parser clears and refills it, and SubtabsFragment reads it to build tabs
     * and to resolve the selected tab's handler.
     */
    @Expose
    @SerializedName(value = "items")
    public List<NavigationItem> tabs;

    /* end attributes region */
    /******************************************************************/

    /******************************************************************/
    /* region Constructors */

    public SubtabsHandler()
    {
        type = HandlerType.SubTabs;
        // Starts empty, so a fresh handler reports no content.
        tabs = new ArrayList<NavigationItem>();
    }

    /* end constructors region */
    /******************************************************************/

    /******************************************************************/
    /* region Opening the Handler */

    @Override
    public HandlerFragment getFragment()
    {
        // Creates the fragment once and passes this handler so the fragment can read tabs.
        if (fragment == null)
        {
            fragment = new SubtabsFragment(this);
        }
        return fragment;
    }

    /* end Opening the Handler region */
    /******************************************************************/

    /******************************************************************/
    /* region Fragment management */

    @Override
    public void resetFragment()
    {
        fragment = null;
    }

    /* end Fragment management region */
    /******************************************************************/

    /******************************************************************/
    /* region NavigationHandler overrides */

    @Override
    public ContentParser getParser()
    {
        // Each call returns a new parser, because the parser keeps per-tab values in its fields.
        return new SubtabsParser();
    }

    /* end NavigationHandler overrides region */
    /******************************************************************/

    /******************************************************************/
    /* region Helper methods */

    public boolean hasContent()
    {
        // Checks for null because deserialization can replace the list.
        return tabs != null && tabs.size() > 0;
    }

    /* end Helper methods region */
    /******************************************************************/
}
