package com.lanmetra.thechurchapp.handlers.bible;

import java.util.List;

/**
 * Parses the JSON text of a Bible list into its items; null when the text cannot be read.
 */
public interface ItemParser<T> {
    List<T> parse(String data);
}
