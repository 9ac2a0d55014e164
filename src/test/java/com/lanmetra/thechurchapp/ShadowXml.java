/*
 * Implements the three android.util.Xml.parse overloads: each input is wrapped in a SAX
 * InputSource, and a fresh namespace-aware JAXP parser runs over it, sending events to the
 * caller's ContentHandler. Reading a String cannot fail, so for that overload an IOException
 * becomes an AssertionError. A parser that cannot be configured is reported as a SAXException,
 * which all three overloads already declare.
 */
package com.lanmetra.thechurchapp;

import android.util.Xml;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

/**
 * Host part: Robolectric has no native Expat behind android.util.Xml.parse, so the SAX parse is
 * handed to the JVM's parser, namespace-aware like Expat.
 */
@Implements(Xml.class)
public class ShadowXml {
    @Implementation
    protected static void parse(String xml, ContentHandler handler) throws SAXException {
        try {
            // A StringReader does no I/O, so any IOException here is reported as an
            // AssertionError.
            parse(new InputSource(new StringReader(xml)), handler);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    @Implementation
    protected static void parse(Reader in, ContentHandler handler) throws IOException, SAXException {
        parse(new InputSource(in), handler);
    }

    @Implementation
    protected static void parse(InputStream in, Xml.Encoding encoding, ContentHandler handler) throws IOException, SAXException {
        InputSource source = new InputSource(in);
        // The parser is handed the encoding's string form to decode the byte stream with.
        source.setEncoding(encoding.toString());
        parse(source, handler);
    }

    private static void parse(InputSource source, ContentHandler handler) throws IOException, SAXException {
        try {
            // A new factory and parser on every call, so no parser state carries from one parse to
            // the next.
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XMLReader reader = factory.newSAXParser().getXMLReader();
            reader.setContentHandler(handler);
            reader.parse(source);
        } catch (javax.xml.parsers.ParserConfigurationException e) {
            throw new SAXException(e);
        }
    }
}
