/*
 * Builds one BibleVersion per language from a response whose root holds a "translations" object,
 * which in turn holds a "versions" object keyed by language code. The language list comes from
 * BibleLanguageParser, given the whole "translations" object as text. For each language, the array
 * under its code in "versions" is wrapped in a one-key object, because BibleTranslationParser
 * reads the first array of an object. Text that is not a JSON object gives null; a missing
 * "translations" gives an empty list.
 */
package com.lanmetra.thechurchapp.handlers.bible;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BibleTranslationVersionParser implements ItemParser<BibleVersion> {

    private BibleLanguageParser languageParser;
    private BibleTranslationParser translationParser;

    public BibleTranslationVersionParser() {
        languageParser = new BibleLanguageParser();
        translationParser = new BibleTranslationParser();
    }

    @Override
    public List<BibleVersion> parse(String data) {
        JSONObject rootObject = toJsonObject(data);

        if (rootObject != null) {
            return parseVersions(rootObject);
        }

        return null;
    }

    private List<BibleVersion> parseVersions(JSONObject translationsObject) {
        List<BibleVersion> versions = new ArrayList<>();

        // A missing "translations" is logged and ends the parse with an empty list, without
        // reaching the language parser.
        JSONObject translations = getJsonObject(translationsObject, "translations");
        if (translations == null) {
            return versions;
        }
        // This may be null when "versions" is absent; getJsonArray accepts a null object, so each
        // language then gets an empty translation list.
        JSONObject translationVersions = getJsonObject(translations, "versions");
        List<BibleLanguage> languages = languageParser.parse(translations.toString());

        for (int i = 0; i < languages.size(); i++) {
            BibleLanguage language = languages.get(i);

            // A language with no entry under "versions" gives a null array. put with a null value
            // leaves the wrapper as {}, and the translation parser then finds no array and returns
            // an empty list.
            JSONArray array = getJsonArray(translationVersions, language.languageCode);
            JSONObject arrayContainer = wrapArray(language.languageCode, array);
            // The array makes a round trip through text because the translation parser only
            // accepts a string.
            List<BibleTranslation> versionTranslations = translationParser.parse(arrayContainer.toString());

            BibleVersion version = new BibleVersion();
            version.language = language;
            version.translations = versionTranslations;

            versions.add(version);
            Log.d("BibleTranslationVersionParser", "Bible Version: " + version.toString());
        }
        return versions;
    }

    private JSONArray getJsonArray(JSONObject obj, String key) {
        try {
            return obj != null ? obj.getJSONArray(key) : null;
        } catch (JSONException ex) {
            Log.e("BibleTranslationVersionParser", ex.toString());
            return null;
        }
    }

    private JSONObject wrapArray(String key, JSONArray array) {

        try {
            JSONObject rootObject = new JSONObject();
            rootObject.put(key, array);
            return rootObject;
        } catch (JSONException ex) {
            Log.e("BibleTranslationVersionParser", ex.toString());
            return null;
        }

    }

    private JSONObject toJsonObject(String data) {
        String trimmed = data.trim();

        if (trimmed.startsWith("{") && trimmed.endsWith("}")) {
            try {
                return new JSONObject(trimmed);
            } catch (JSONException ignored) {}
        }
        return null;
    }

    private JSONObject getJsonObject(JSONObject obj, String key) {
        try {
            return obj.getJSONObject(key);
        } catch (JSONException ex) {
            Log.e("BibleTranslationVersionParser", ex.toString());
            return null;
        }
    }
}
