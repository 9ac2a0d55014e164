package com.lanmetra.thechurchapp.dataObjects;

import java.util.List;

/**
 * Reads the extra label/value fields of a directory item from its XML.
 */
public class OtherFieldsParser {

    public static List<FieldItem> getOtherFields(String xml) {
        return FieldItemsParser.parse(xml);
    }
}
