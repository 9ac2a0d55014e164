/*
 * Parses an XML string into a DOM document and writes a DOM node back to markup through an
 * identity transform.
 */
package com.lanmetra.util;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

public final class XmlUtils {

    private XmlUtils() {
    }

    public static Document parseDocument(String xml) throws Exception {
        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        // Nothing is caught here: malformed XML and a null string surface as exceptions to the
        // caller, unlike nodeToString.
        return builder.parse(new InputSource(new StringReader(xml)));
    }

    /**
     * The node's markup, without an XML declaration; null when it cannot be written.
     */
    public static String nodeToString(Node node) {
        try {
            // A transformer made without a stylesheet copies the node unchanged; a new one is
            // created per call.
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter writer = new StringWriter();
            // For a document node the whole tree is written; for an element, only its subtree.
            transformer.transform(new DOMSource(node), new StreamResult(writer));
            return writer.toString();
        } catch (Exception e) {
            android.util.Log.e("XmlUtils", "Cannot write node: " + e);
            return null;
        }
    }
}
