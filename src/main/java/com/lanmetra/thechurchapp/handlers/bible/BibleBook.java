package com.lanmetra.thechurchapp.handlers.bible;

/**
 * One book row. All fields keep the string values read from the JSON.
 */
public class BibleBook {
    private static String toStringFormat = "Bible Book:\n\tDam Id: %s\n\tBook Id: %s\n\tBook Name: %s\n\tBook Order: %s\n\tChapters: %s";

    public String damId;
    public String bookId;
    public String bookName;
    public String bookOrder;
    public String numberOfChapters;

    @Override
    public String toString() {
        return String.format(toStringFormat, damId, bookId, bookName, bookOrder, numberOfChapters);
    }
}
