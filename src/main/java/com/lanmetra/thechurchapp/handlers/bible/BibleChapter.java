/*
 * Holds one chapter entry read from the chapters list response, keeping every value as a string,
 * and formats the entry for logging.
 */
package com.lanmetra.thechurchapp.handlers.bible;

public class BibleChapter {
    private static String toStringFormat = "Bible Chapter:\n\tChapter Id: %s\n\tChapter Name: %s\n\tDefault: %s";

    public String chapterId;
    public String chapterName;
    public String isDefault;

    @Override
    public String toString() {
        return String.format(toStringFormat, chapterId, chapterName, isDefault);
    }
}
