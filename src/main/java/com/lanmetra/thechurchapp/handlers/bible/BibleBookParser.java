/*
 * Turns the books JSON response into a list of BibleBook objects. parse trims the text and only
 * tries JSON when the text is wrapped in braces, then walks the "books" array and reads five
 * string fields per entry. Unparseable text gives null, a missing array gives an empty list, and
 * an entry lacking any field is logged and dropped while the rest are kept.
 */
package com.lanmetra.thechurchapp.handlers.bible;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BibleBookParser implements  ItemParser<BibleBook> {

    @Override
    public List<BibleBook> parse(String data) {
        // Stays null only when the text is not a JSON object; BibleListFragment treats null and an
        // empty list alike as a general error.
        List<BibleBook> books = null;
        JSONObject parent = toJsonObject(data);

        if (parent != null) {
            Log.d("BibleBookParser", parent.toString());

            books = parseBooks(parent);
        }
        return books;
    }

    private JSONObject getBookObject(JSONArray array, int index) {
        JSONObject object = null;

        try {
            object = array.getJSONObject(index);
        } catch (JSONException error) {
            Log.e("BibleBookParser", error.toString());
        }
        return object;
    }

    private List<BibleBook> parseBooks(JSONObject parent) {
        List<BibleBook> books = new ArrayList<BibleBook>();
        JSONArray array = getBooksArray(parent);

        // The null check in the loop condition lets a missing "books" array end the loop at once,
        // so an empty list is returned.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject bookObject = getBookObject(array, i);
            BibleBook book = parseBook(bookObject);
            if (book != null) {
                books.add(book);
            }
        }
        return books;
    }

    private JSONArray getBooksArray(JSONObject parent) {
        JSONArray array = null;
        try {
            array = parent.getJSONArray("books");
        } catch (JSONException error) {
            Log.e("BibleBookParser", error.toString());
        }

        return array;
    }

    private JSONObject toJsonObject(String data) {
        // data must be non-null. Trimming lets surrounding whitespace or a trailing newline pass
        // the brace check, while text such as an HTML error page fails it and yields null without
        // parsing.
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

    private BibleBook parseBook(JSONObject object) {
        BibleBook book = null;

        if (object != null) {
            try {
                // All five fields are required; getString throws if any is missing, and the partly
                // filled object is then discarded by setting book back to null.
                book = new BibleBook();
                book.damId = object.getString("dam_id");
                book.bookId = object.getString("book_id");
                book.bookName = object.getString("book_name");
                book.bookOrder = object.getString("book_order");
                book.numberOfChapters = object.getString("number_of_chapters");
            } catch (JSONException error) {
                book = null;
                Log.e("BibleBookParser", error.toString());
            }
        }
        return book;
    }

}
