/*
 * Parses the languages JSON response into BibleLanguage objects, using the same three levels of
 * handling as the book and chapter parsers. Non-object text yields null, a missing "languages"
 * array yields an empty list, and an entry missing a required string field is logged and skipped.
 * The media and delivery arrays are optional for each entry; when absent, the language still loads
 * with empty lists.
 */
package com.lanmetra.thechurchapp.handlers.bible;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BibleLanguageParser implements ItemParser<BibleLanguage> {
    @Override
    public List<BibleLanguage> parse(String data) {
        List<BibleLanguage> languages = null;
        JSONObject parent = toJsonObject(data);

        if (parent != null) {
            languages = parseLanguages(parent);
        }
        return languages;
    }

    private List<BibleLanguage> parseLanguages(JSONObject parent) {
        List<BibleLanguage> languages = new ArrayList<BibleLanguage>();
        JSONArray array = getLanguagesArray(parent);

        // The loop condition checks array for null first, so an absent array just returns the
        // empty list built above.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject langaugeObject = getLanguageObject(array, i);
            BibleLanguage language = parseLanguage(langaugeObject);
            if (language != null) {
                languages.add(language);
            }
        }
        return languages;
    }

    private JSONObject getLanguageObject(JSONArray array, int index) {
        JSONObject object = null;
        try {
            object = array.getJSONObject(index);
        } catch (JSONException error) {
            Log.e("BibleLanguageParser", error.toString());
        }
        return object;
    }


    /**
     * Reads a JSON array as strings by calling toString on each element, so numbers or nested
     * objects become their text form. Errors are caught here, so a missing or non-array key gives
     * an empty list and never fails the caller.
     */
    private List<String> parseStringList(JSONObject parent, String name) {
        List<String> value = new ArrayList<String>();

        try {
            JSONArray array = parent.getJSONArray(name);
            for (int i = 0; i < array.length(); i++) {
                value.add(array.get(i).toString());
            }
        } catch (JSONException error) {
            Log.e("BibleLanguageParser", error.toString());
        }
        return value;
    }

    private JSONArray getLanguagesArray(JSONObject parent) {
        JSONArray array = null;
        try {
            array = parent.getJSONArray("languages");
        } catch (JSONException error) {
            Log.e("BibleLanguageParser", error.toString());
        }

        return array;
    }

    private JSONObject toJsonObject(String data) {
        // Requires non-null data; only text that begins with { and ends with } after trimming is
        // parsed.
        data = data.trim();
        JSONObject object = null;
        if (data.startsWith("{") && data.endsWith("}")) {
            try {
                object = new JSONObject(data);
            } catch (JSONException error) {
            }
        }
        return object;
    }

    private BibleLanguage parseLanguage(JSONObject object) {
        BibleLanguage language = null;

        if (object != null) {
            try {
                // The five name and code fields are required. Media and delivery go through
                // parseStringList, which cannot throw, so they never cause the entry to be
                // dropped.
                language = new BibleLanguage();
                language.languageName = object.getString("language_name");
                language.englishName = object.getString("english_name");
                language.languageCode = object.getString("language_code");
                language.languageIso = object.getString("language_iso");
                language.languageIsoName = object.getString("language_iso_name");
                language.media = parseStringList(object, "media");
                language.delivery = parseStringList(object, "delivery");
            } catch (JSONException error) {
                language = null;
                Log.e("BibleLanguageParser", error.toString());
            }
        }
        return language;
    }
}
