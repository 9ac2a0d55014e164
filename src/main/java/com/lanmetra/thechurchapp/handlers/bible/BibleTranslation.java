/*
 * Plain data holder for one Bible translation volume. Its public fields carry ids, language,
 * version, collection and media details, plus a list of delivery channels, and toString prints a
 * short summary for logging.
 */
package com.lanmetra.thechurchapp.handlers.bible;

import java.util.List;

/**
 * One translation (volume) of a language. All fields keep the string values read from the JSON.
 */
public class BibleTranslation {
    public String damId;
    public String fcbhId;
    public String volumeName;
    public String status;
    public String expiration;
    public String languageCode;
    public String languageName;
    public String languageEnglish;
    public String languageIso;
    public String languageIsoName;
    public String versionCode;
    public String versionName;
    public String versionEnglish;
    public String collectionCode;
    public String collectionName;
    public String updatedOn;
    public String rightToLeft;
    public String sku;
    public String media;
    public String mediaType;
    public List<String> delivery;

    @Override
    public String toString() {
        // Only the dam id, volume name, language code and version code and name appear; every
        // other field, delivery included, is left out of the text.
        return "Bible Translation:" +
                "\n\tDam Id: " + damId +
                "\n\tVolume Name: " + volumeName +
                "\n\tLanguage Code: " + languageCode +
                "\n\tVersion Code: " + versionCode +
                "\n\tVersion Name: " + versionName;
    }
}
