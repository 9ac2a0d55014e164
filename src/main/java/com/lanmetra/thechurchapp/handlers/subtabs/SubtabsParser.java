/*
 * Reads <subtabs><tab> XML with name, handler and optional url and short_url into a
 * SubtabsHandler's tabs using android.sax listeners. Child listeners store text in one reused
 * NavigationItem and in fields. The tab end listener builds the child handler, appends a copy of
 * the item, and resets the state for the next tab. Any parse failure is rethrown as a
 * RuntimeException.
 */
package com.lanmetra.thechurchapp.handlers.subtabs;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;

import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.handlers.common.BaseHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.util.StringUtil;

public class SubtabsParser implements ContentParser
{
    /**
     * Per-tab values held from a child's end until the tab's end, then reset to null.
     */
    private String handlerName = null;
    private String url = null;
    private String shortUrl = null;

    @Override
    public void parse(String xml, BaseHandler handler)
    {
        final SubtabsHandler subtabsHandler = (SubtabsHandler) handler;

        // Only one item is filled for all tabs; a copy of it is stored for each tab.
        final NavigationItem item = new NavigationItem(false);

        RootElement rootElement = new RootElement("subtabs");

        // requireChild makes a missing tab, name or handler element a parse error, while url and
        // short_url use getChild and are optional.
        final Element tabElement = rootElement.requireChild("tab");
        // Cleared before parsing, so a reparse replaces the tabs instead of appending to them.
        subtabsHandler.tabs.clear();

        Element nameElement = tabElement.requireChild("name");
        nameElement.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String text) {
                item.setName(StringUtil.clean("SubtabsParser", text));
            }
        });

        Element handlerElement = tabElement.requireChild("handler");
        handlerElement.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String text) {
                handlerName = text;
            }
        });

        Element urlElement = tabElement.getChild("url");
        urlElement.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String text) {
                url = text;
            }
        });

        Element shortUrlElement = tabElement.getChild("short_url");
        shortUrlElement.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String text) {
                shortUrl = text;
            }
        });

        tabElement.setEndElementListener(new EndElementListener() {
            @Override
            public void end() {
                // url stays null when the tab has no url element.
                NavigationHandler newHandler = NavigationHandler.CreateHandler(handlerName, url);
                if (shortUrl != null && newHandler != null)
                {
                    newHandler.setShortUrl(shortUrl);
                }
                // An unknown handler name leaves the item's plain handler, so the tab shows the error.
                if (newHandler != null) item.setNavigationHandler(newHandler);

                // A copy is added because item is reused for the next tab.
                subtabsHandler.tabs.add(item.copy());
                item.reuse();
                // The reset keeps a tab without url or short_url from inheriting the previous
                // tab's values.
                handlerName = null;
                url = null;
                shortUrl = null;
            }
        });

        try
        {
            Xml.parse(xml, rootElement.getContentHandler());
            Log.i("SubtabsParser", "Parsed");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }
}
