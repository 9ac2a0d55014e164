/*
 * Turns JSON text whose root object holds an array under its first key into a list of
 * BibleTranslation objects. parse first checks that the text looks like an object.
 * parseTranslations then takes the array under the first key the object yields, and
 * parseTranslation copies the string fields and the delivery array from each element. An element
 * that cannot be read, or that lacks any field, is logged and dropped without failing the whole
 * list. The result is null when the text is not a JSON object, and an empty list when the object
 * has no usable array.
 */
package com.lanmetra.thechurchapp.handlers.bible;

import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BibleTranslationParser implements ItemParser<BibleTranslation>
{
	@Override
	public List<BibleTranslation> parse(String data)
	{
        JSONObject translationsObject = toJsonObject(data);

        if (translationsObject != null) {
            return parseTranslations(translationsObject);
        }
        // Null here means the text itself was unusable; a parsed object with nothing in it still
        // gives an empty list from parseTranslations.
        return null;
	}

    private List<BibleTranslation> parseTranslations(JSONObject translationsObject) {
        List<BibleTranslation> translations = new ArrayList<>();

        // The key's name is ignored, so {"a": [...]} and {"b": [...]} parse alike; with several
        // keys only one array is ever read.
        JSONArray translationsList = getFirstArray(translationsObject);

        // A missing array leaves translationsList null, so the loop never runs and the caller gets
        // an empty list rather than null.
        for (int i = 0; translationsList != null && i < translationsList.length(); i++) {
            JSONObject translationObject = getJsonObjectAt(translationsList, i);

            BibleTranslation translation = parseTranslation(translationObject);

            // Null comes both from elements that are not objects and from objects missing a field,
            // so an array of three where one lacks "sku" yields two translations.
            if (translation != null) {
                translations.add(translation);
            }
        }

        return translations;
    }

    /**
     * A non-object element, such as a bare string in the array, is logged and turned into null so
     * the loop can skip it.
     */
    private JSONObject getJsonObjectAt(JSONArray translationsList, int index) {
        try {
            return translationsList.getJSONObject(index);
        } catch (JSONException ex) {
            Log.e("BibleTranslationParser", ex.toString());
            return null;
        }
    }

    /**
     * An empty object returns null without logging; a first value that is not an array throws, is
     * logged, and also returns null.
     */
    private JSONArray getFirstArray(JSONObject translationsObject) {
        try {
            Iterator<String> iter = translationsObject.keys();

            if (iter.hasNext()) {
                String key = iter.next();
                return translationsObject.getJSONArray(key);
            }
        } catch (JSONException ex) {
            Log.e("BibleTranslationParser", ex.toString());
        }

        return null;
    }

    /**
     * The brace check rejects text that cannot be an object, such as a top-level array, before
     * parsing; parse errors here are dropped without logging, unlike the other helpers. data must
     * not be null, or trim throws.
     */
    private JSONObject toJsonObject(String data) {
        String trimmed = data.trim();

        if (trimmed.startsWith("{") && trimmed.endsWith("}")) {
            try {
                return new JSONObject(trimmed);
            } catch (JSONException ignored) {}
        }

        return null;
    }

    /**
     * Every key below is required: getString and getJSONArray throw on a missing key, the catch
     * logs it, and the whole translation is discarded. right_to_left is kept as a string, not a
     * boolean.
     */
    private BibleTranslation parseTranslation(JSONObject translationObject) {
        if (translationObject == null) {
            return null;
        }

        try {
            BibleTranslation bibleTranslation = new BibleTranslation();

            bibleTranslation.damId = translationObject.getString("dam_id");
            bibleTranslation.fcbhId = translationObject.getString("fcbh_id");
            bibleTranslation.volumeName = translationObject.getString("volume_name");
            bibleTranslation.status = translationObject.getString("status");
            bibleTranslation.expiration = translationObject.getString("expiration");
            bibleTranslation.languageCode = translationObject.getString("language_code");
            bibleTranslation.languageName = translationObject.getString("language_name");
            bibleTranslation.languageEnglish = translationObject.getString("language_english");
            bibleTranslation.languageIso = translationObject.getString("language_iso");
            bibleTranslation.languageIsoName = translationObject.getString("language_iso_name");
            bibleTranslation.versionCode = translationObject.getString("version_code");
            bibleTranslation.versionName = translationObject.getString("version_name");
            bibleTranslation.versionEnglish = translationObject.getString("version_english");
            bibleTranslation.collectionCode = translationObject.getString("collection_code");
            bibleTranslation.collectionName = translationObject.getString("collection_name");
            bibleTranslation.updatedOn = translationObject.getString("updated_on");
            bibleTranslation.rightToLeft = translationObject.getString("right_to_left");
            bibleTranslation.sku = translationObject.getString("sku");
            bibleTranslation.media = translationObject.getString("media");
            bibleTranslation.mediaType = translationObject.getString("media_type");
            bibleTranslation.delivery = new ArrayList<>();

            JSONArray delivery = translationObject.getJSONArray("delivery");

            for (int i = 0; i < delivery.length(); i++) {
                // Each entry is taken through toString, so a number in the array is stored as its
                // text.
                String deliveryValue = delivery.get(i).toString();
                bibleTranslation.delivery.add(deliveryValue);
            }

            return bibleTranslation;
        } catch (JSONException ex) {
            Log.e("BibleTranslationParser", ex.toString());
            return null;
        }

    }
}
