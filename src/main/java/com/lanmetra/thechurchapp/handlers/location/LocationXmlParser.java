/*
 * Turns one location XML document into a Location. Each field takes the cleaned text of the first
 * element with its tag found anywhere under the root. The coordinates are then parsed as doubles.
 * A missing required value, a coordinate that is not a number, or XML that cannot be parsed all
 * give null, and the last two are logged.
 */
package com.lanmetra.thechurchapp.handlers.location;

import android.util.Log;

import com.lanmetra.util.StringUtil;
import com.lanmetra.util.XmlUtils;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads one location element:
 * <location><name/><address/><description/><latitude/><longitude/><image/><url/></location>.
 * Name, latitude and longitude are required.
 */
public class LocationXmlParser {
    private static final String TAG = "LocationXmlParser";

    /**
     * The location, or null when the element lacks a required value or is no XML.
     */
    public Location parse(String xml) {
        try {
            Element element = XmlUtils.parseDocument(xml).getDocumentElement();

            Location location = new Location();
            location.name = getText(element, "name");
            location.address = getText(element, "address");
            location.description = getText(element, "description");
            location.imageUrl = getText(element, "image");
            location.url = getText(element, "url");

            String latitude = getText(element, "latitude");
            String longitude = getText(element, "longitude");
            // Checked before parsing, so a missing longitude returns null without an exception.
            if (location.name == null || latitude == null || longitude == null) {
                return null;
            }
            // A value such as "north" throws NumberFormatException, which the catch below logs and
            // turns into null.
            location.latitude = Double.parseDouble(latitude);
            location.longitude = Double.parseDouble(longitude);
            return location;
        } catch (Exception e) {
            Log.e(TAG, "Cannot read location: " + e);
            return null;
        }
    }

    private static String getText(Element element, String tagName) {
        // Searches all descendants, not only direct children, and the first match in document
        // order is used.
        NodeList nodes = element.getElementsByTagName(tagName);
        if (nodes.getLength() == 0) {
            return null;
        }
        return StringUtil.clean(TAG, nodes.item(0).getTextContent());
    }
}
