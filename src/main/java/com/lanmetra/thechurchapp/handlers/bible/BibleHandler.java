/*
 * Holds the shared Bible reading state that the text, tab and list fragments read and change:
 * language, version, book, chapter, display name and extra parameters. Locations beginning
 * fcbhbible:playlist: or fcbhbible:newchapter: are split on colons to update that state. The
 * handler lazily creates one BibleWebFragment as its content, opens BibleTabsFragment when the
 * action bar title is tapped, and supplies BibleXmlParser as its content parser.
 * shouldReloadBibleText tells the web fragment to reload the text after the state changed.
 */
package com.lanmetra.thechurchapp.handlers.bible;

import android.util.Log;

import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.ApiConfig;
import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.ecclesiahollywood.R;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

import java.net.URLDecoder;

public class BibleHandler extends NavigationHandler {
    private static final String TAG = "BibleHandler";
    /**
     * Only its piece count matters: a URL must split into at least these six pieces, e.g.
     * fcbhbible:playlist:en:v1:Gen:3, and a seventh piece becomes parameters.
     */
    private static String URL_FORMAT = "fcbhbible:playlist:%s:%s:%s:%s";
    private static String CHAPTER_FORMAT = "fcbhbible:newchapter:%s:%s";
    public String bookDisplayName;
    public String audioDisplayUrl;
    public String chapter;
    public String book;

    public String parameters;
    public int organizationId;

    public String organization;
    public String language;
    public String version;

    public boolean shouldReloadBibleText = false;


    public BibleHandler() {
        this.type = HandlerType.Bible;
    }

    /**
     * The Bible service address of the setting urlResId, resolved against the app's server.
     */
    static String getServiceUrl(int urlResId) {
        return ApiConfig.resolveUrl(TheChurchApp.getAppContext().getString(urlResId));
    }

    /**
     * Strips every non-digit, so "Chapter 12" becomes 12. Blank input, or input with no digits,
     * leaves the current chapter untouched.
     */
    private void setChapter(String chapterString) {
        if (chapterString != null && !"".equals(chapterString.trim())) {
            String chapterNumber = chapterString.replaceAll("[^0-9]", "");
            Log.d("Bible", "setChapter: old value: *" + chapterString + "* new value: *" + chapterNumber + "*");
            if (chapterNumber != null && !"".equals(chapterNumber.trim())) {
                chapter = chapterNumber;
            }
        }
    }

    /**
     * Removes everything up to and including the last PARAMETERS plus one following character, so
     * "PARAMETERS=a=1" leaves "a=1". Text without that marker is kept whole, and null or blank
     * input clears parameters.
     */
    private void setParamters(String parametersString) {
        parameters = null;
        if (parametersString != null && !"".equals(parametersString.trim())) {
            parameters = parametersString.replaceAll(".*PARAMETERS.", "");
        }
    }

    private void updateBookDisplayName(String newDisplayName) {
        bookDisplayName = newDisplayName != null ? newDisplayName : TheChurchApp.getAppContext().getString(R.string.bible);
    }

    /**
     * Needs at least four pieces: piece 2 is the URL-encoded book title and piece 3 the chapter,
     * as in fcbhbible:newchapter:Genesis:3. A shorter location changes nothing.
     */
    public void UpdateFromChapter(String url) {
        String[] pieces = url.split(":");
        String[] format = CHAPTER_FORMAT.split(":");
        if (pieces != null && pieces.length >= format.length) {
            setChapter(pieces[3]);
            updateBookDisplayName(URLDecoder.decode(pieces[2]));
        }
    }

    public void UpdateFromPlaylist(String url) {
        UpdateFromUrl(url);
    }

    /**
     * Fields are taken by position after splitting on ':' (index 2 language, 3 version, 4 book, 5
     * chapter, 6 the optional parameters), so no field may contain a colon.
     */
    public void UpdateFromUrl(String url) {
        Log.d("Bible", "UpdateFromUrl: " + url);
        String[] pieces = url.split(":");
        String[] format = URL_FORMAT.split(":");
        if (pieces != null && pieces.length >= format.length) {
            language = pieces[2];
            version = pieces[3];
            book = pieces[4];
            setChapter(pieces[5]);
            // Only piece 6 is kept as parameters; anything after a further colon is dropped.
            setParamters(pieces.length > format.length ? pieces[format.length] : null);
        }
    }

    public String getDisplayName() {
        // Falls back to the plain Bible title until both book name and chapter are known;
        // otherwise it gives e.g. "Genesis 3".
        if (bookDisplayName == null || chapter == null) {
            return TheChurchApp.getAppContext().getString(R.string.bible);
        }
        return String.format("%s %s", bookDisplayName, chapter);
    }

    @Override
    public boolean supportsActionItem(int actionItemId) {
        return (actionItemId == R.id.actionbar_title);
    }

    @Override
    public boolean onActionItemClicked(int actionItemId) {
        if (actionItemId == R.id.actionbar_title && fragment != null) {
            BibleTabsFragment bibleTabsFragment = new BibleTabsFragment(this);
            FragmentHostActivity.launch(bibleTabsFragment, fragment.getActivity());
            return true;
        }
        return false;
    }

    @Override
    public void resetFragment() {
        fragment = null;
    }

    @Override
    public ContentParser getParser() {
        return new BibleXmlParser();
    }

    protected HandlerFragment fragment = null;

    @Override
    public HandlerFragment getFragment() {
        // Created once and reused until resetFragment clears it.
        if (fragment == null) {
            fragment = new BibleWebFragment(this);
        }
        return fragment;
    }
}
