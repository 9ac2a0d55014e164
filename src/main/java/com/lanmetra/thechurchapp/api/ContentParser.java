package com.lanmetra.thechurchapp.api;

import com.lanmetra.thechurchapp.handlers.common.BaseHandler;

import org.xml.sax.SAXException;

/**
 * Parses a feed body into the handler that requested it.
 */
public interface ContentParser {
    void parse(String content, BaseHandler handler) throws SAXException;
}
