/*
 * Loads a locations XML document into a LocationsHandler. Every location element anywhere in the
 * document is serialized back to text and parsed on its own by LocationXmlParser, and null results
 * are skipped. The first title element becomes the handler's title. Any exception is logged and
 * ends parsing, but locations already added stay in the handler.
 */
package com.lanmetra.thechurchapp.handlers.location;

import android.util.Log;

import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.handlers.common.BaseHandler;
import com.lanmetra.util.XmlEscape;
import com.lanmetra.util.XmlUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Implements a parser class for location content.
 */
public class LocationsParser implements ContentParser {
    /*************************************************************************************************************************************
     * parse methods
     *************************************************************************************************************************************/
    //region Parse methods

    private Location parseLocation(String xml) {
        // A new LocationXmlParser is created for each location.
        return new LocationXmlParser().parse(xml);
    }


    private String parseTitle(Document doc) {
        // Returns an empty string when the document has no title element.
        String title = "";
        NodeList titleNodeList = doc.getElementsByTagName("title");
        // getElementsByTagName searches the whole tree in document order, so a title nested inside
        // an earlier location element would be picked before a later top-level one.
        if (titleNodeList.getLength() > 0) {
            Node titleNode = titleNodeList.item(0);
            title = titleNode.getTextContent();
        }

        return title;
    }


    private void parseLocations(LocationsHandler handler, Document doc) {
        NodeList nodeList = doc.getElementsByTagName("location");
        int length = nodeList.getLength();

        for (int i = 0; i < length; i++) {
            Node locationNode = nodeList.item(i);
            // Each node is turned back into text so the per-location parser works on a standalone
            // fragment.
            String locationXml = XmlUtils.nodeToString(locationNode);
            Location location = parseLocation(locationXml);
            if (location != null)
                handler.addLocation(location);
        }
    }
    //endregion


    /*************************************************************************************************************************************
     * ContentParser method
     *************************************************************************************************************************************/
    /**
     * Parses the xml and loads the locations and title into the handler.
     * @param xml
     */
    @Override
    public void parse(String xml, BaseHandler navigationHandler) {
        final LocationsHandler handler = (LocationsHandler)navigationHandler;
        try {
            Document doc = XmlUtils.parseDocument(xml);
            // Locations are added before the title is set, so a failure while parsing them leaves
            // the title unset.
            parseLocations(handler, doc);
            handler.setTitle(parseTitle(doc));
        } catch (Exception e) {
            Log.e("LocationsParser", e.toString());
        }
    }
}
