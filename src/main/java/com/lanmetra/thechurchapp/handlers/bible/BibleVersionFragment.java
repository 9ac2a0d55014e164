/*
 * Lists translations grouped by language and, on a tap, stores the chosen language and version
 * codes in BibleHandler and closes the activity. The list URL joins the service base URL with the
 * organization id, and the response is parsed by BibleTranslationVersionParser. A single
 * BibleVersionAdapter is created, and onItemClick reads from that same instance.
 */
package com.lanmetra.thechurchapp.handlers.bible;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.AdapterView;

import com.lanmetra.thechurchapp.ecclesiahollywood.R;
import com.lanmetra.thechurchapp.handlers.common.ListHandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

import java.util.List;
import java.util.Locale;

public class BibleVersionFragment extends BibleListFragment<BibleVersion> {

    /**
     * The %d is filled with bibleHandler.organizationId in getListUrl; Locale.US keeps the number
     * in ASCII digits whatever the device locale.
     */
    private String translationsUrl = BibleHandler.getServiceUrl(R.string.bibles_url) + "translations/all/%d.json";
    protected BibleVersionAdapter adapter = null;

    public BibleVersionFragment() {}

    @SuppressLint("ValidFragment")
    public BibleVersionFragment(NavigationHandler navHandler) {
        super(navHandler);
    }

    @Override
    protected BibleListAdapter<BibleVersion> createAdapter(ListHandlerFragment handlerFragment, List<BibleVersion> bibleVersions, BibleHandler handler) {
        // Later calls return the first adapter and ignore the new list passed in, so onItemClick
        // always reads from the adapter that was shown.
        if (adapter == null) {
            adapter = new BibleVersionAdapter(handlerFragment, bibleVersions, handler);
        }
        return adapter;
    }

    @Override
    public int getRowLayoutId() {
        return R.layout.bible_version_row;
    }

    @Override
    protected String getListUrl() {
        return String.format(Locale.US, translationsUrl, bibleHandler.organizationId);
    }

    @Override
    protected ItemParser<BibleVersion> createParser() {
        return new BibleTranslationVersionParser();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        final BibleTranslation translation = adapter.getTranslation(position);

        // Taps that give no translation are ignored, leaving the handler and the activity
        // unchanged.
        if (translation != null) {
            bibleHandler.language = translation.languageCode;
            bibleHandler.version = translation.versionCode;
            // The reload flag is raised for the new selection, as BibleXmlParser also does after a
            // successful parse.
            bibleHandler.shouldReloadBibleText = true;

            getActivity().finish();
        }
    }
}
