package com.lanmetra.thechurchapp.handlers.bible;

import java.util.List;

/**
 * One language of the translations list; it heads a section of the translations tab.
 */
public class BibleLanguage {
    private static String toStringFormat = "Bible Language:\n\tName: %s\n\tEnglish Name: %s\n\tCode: %s\n\tIso: %s\n\tIso Name: %s\n\tMedia: %s\n\tDelivery: %s";

    public String languageName;
    public String englishName;
    public String languageCode;
    public String languageIso;
    public String languageIsoName;
    public List<String> media;
    public List<String> delivery;

    @Override
    public String toString() {
        return String.format(toStringFormat, languageName, englishName, languageCode, languageIso, languageIsoName, media, delivery);
    }
}
