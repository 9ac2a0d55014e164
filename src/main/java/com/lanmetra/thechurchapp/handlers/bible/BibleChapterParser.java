/*
 * Converts the chapters JSON response into BibleChapter objects with the same steps as the book
 * parser. Only brace-wrapped text is accepted as a JSON object; the parser then reads its
 * "chapters" array and maps each entry's chapter_id, chapter_name and default fields to strings.
 * Failure at the top returns null and a missing array returns an empty list. A malformed entry is
 * logged and skipped, so one bad chapter does not hide the others.
 */
package com.lanmetra.thechurchapp.handlers.bible;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BibleChapterParser implements ItemParser<BibleChapter> {

    @Override
    public List<BibleChapter> parse(String data) {
        // Stays null when the text is not a JSON object; the list fragment reports that as a
        // general error, just as it does an empty list.
        List<BibleChapter> chapters = null;
        JSONObject parent = toJsonObject(data);

        if (parent != null) {
            chapters = parseChapters(parent);
        }
        return chapters;
    }

    private JSONObject getChapterObject(JSONArray array, int index) {
        JSONObject object = null;

        try {
            object = array.getJSONObject(index);
        } catch (JSONException error) {
            Log.e("BibleChapterParser", error.toString());
        }
        return object;
    }

    private List<BibleChapter> parseChapters(JSONObject parent) {
        List<BibleChapter> chapters = new ArrayList<BibleChapter>();
        JSONArray array = getChaptersArray(parent);

        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject chapterObject = getChapterObject(array, i);
            BibleChapter chapter = parseChapter(chapterObject);
            if (chapter != null) {
                chapters.add(chapter);
            }
        }
        return chapters;
    }

    private JSONArray getChaptersArray(JSONObject parent) {
        JSONArray array = null;
        try {
            array = parent.getJSONArray("chapters");
        } catch (JSONException error) {
            Log.e("BibleChapterParser", error.toString());
        }

        return array;
    }

    private JSONObject toJsonObject(String data) {
        // Throws NullPointerException on null data. A parse error after the brace check is caught
        // and gives null.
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

    private BibleChapter parseChapter(JSONObject object) {
        BibleChapter chapter = null;

        if (object != null) {
            try {
                chapter = new BibleChapter();
                chapter.chapterId = object.getString("chapter_id");
                chapter.chapterName = object.getString("chapter_name");
                // An entry missing any of the three keys is discarded whole.
                chapter.isDefault = object.getString("default");
            } catch (JSONException error) {
                chapter = null;
                Log.e("BibleChapterParser", error.toString());
            }
        }
        return chapter;
    }
}
