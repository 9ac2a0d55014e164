/*
 * Parses the more-info XML as a DOM and fills a MoreHandler with title, description, banner image
 * URLs and four optional links, each of which also becomes a button item in one of two groups.
 * Each parse builds a new banner list and clears itemGroups before adding buttons. A link for
 * which parseUrl gives null adds no button.
 */
package com.lanmetra.thechurchapp.handlers.more;

import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.dataObjects.ItemGroupList;
import com.lanmetra.thechurchapp.ecclesiahollywood.R;
import com.lanmetra.thechurchapp.handlers.common.BaseHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.util.StringUtil;
import com.lanmetra.util.XmlUtils;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import java.net.URL;
import java.util.ArrayList;

/**
 * Parses the XML "more info" page:
 * <more><title/><description/><banner/>…<map/><give/><twitter/><facebook/></more>. Every
 * <banner> is a banner image URL. The map and give links become the buttons before the
 * description (group 0), the twitter and facebook links the buttons after it (group 1).
 */
public class MoreParser implements ContentParser {
    private static final String TAG = "MoreParser";

    @Override
    public void parse(String xml, BaseHandler handler) throws SAXException {
        // The cast assumes a MoreHandler; any other handler type throws ClassCastException.
        MoreHandler moreHandler = (MoreHandler) handler;

        Document doc;
        try {
            doc = XmlUtils.parseDocument(xml);
        } catch (Exception e) {
            // Wrapping any parse error keeps to the ContentParser contract of throwing only
            // SAXException.
            throw new SAXException(e);
        }

        moreHandler.title = getText(doc, "title");
        moreHandler.description = getText(doc, "description");

        // A fresh list, so banners from an earlier parse do not remain.
        moreHandler.bannerURLs = new ArrayList<>();
        NodeList banners = doc.getElementsByTagName("banner");
        for (int i = 0; i < banners.getLength(); i++) {
            URL url = StringUtil.parseUrl(TAG, banners.item(i).getTextContent());
            if (url != null) {
                moreHandler.bannerURLs.add(url);
            }
        }

        // Drops the groups of any earlier parse before the buttons below are added.
        moreHandler.itemGroups = null;
        moreHandler.mapUrl = StringUtil.parseUrl(TAG, getText(doc, "map"));
        moreHandler.giveUrl = StringUtil.parseUrl(TAG, getText(doc, "give"));
        moreHandler.twitterUrl = StringUtil.parseUrl(TAG, getText(doc, "twitter"));
        moreHandler.facebookUrl = StringUtil.parseUrl(TAG, getText(doc, "facebook"));
        // Each button opens its link through the "externalBrowser" handler.
        addButton(moreHandler, ItemGroupList.GROUP_INDEX_PREBUTTONS, R.string.more_map, moreHandler.mapUrl);
        addButton(moreHandler, ItemGroupList.GROUP_INDEX_PREBUTTONS, R.string.more_give, moreHandler.giveUrl);
        addButton(moreHandler, ItemGroupList.GROUP_INDEX_POSTBUTTONS, R.string.more_twitter, moreHandler.twitterUrl);
        addButton(moreHandler, ItemGroupList.GROUP_INDEX_POSTBUTTONS, R.string.more_facebook, moreHandler.facebookUrl);
    }

    private static void addButton(MoreHandler handler, int groupId, int nameResId, URL url) {
        if (url != null) {
            handler.addButtonItem(groupId, NavigationItem.createNavigationItem(nameResId, "externalBrowser", url));
        }
    }

    /**
     * Only the first element with the tag counts. A missing tag gives null, and found text goes
     * through StringUtil.clean.
     */
    private static String getText(Document doc, String tagName) {
        NodeList nodes = doc.getElementsByTagName(tagName);
        return nodes.getLength() > 0 ? StringUtil.clean(TAG, nodes.item(0).getTextContent()) : null;
    }
}
