/*
 * Shows the Bible text in a WebView for the state held in the shared BibleHandler, and turns
 * navigations inside that page into state changes. onCreateView sets up the WebView and raises
 * shouldReloadBibleText. onDataRefreshed, also reached from onResume after a picker closes, clears
 * the flag and loads the auto URL for language, version, book and chapter. After each page
 * finishes, a script asks the page for the book title and reports it back as a newchapter
 * location, which updates the action bar title; playlist locations are handed to the "audio"
 * navigation.
 */
package com.lanmetra.thechurchapp.handlers.bible;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanmetra.thechurchapp.api.MessageReceiver;
import com.lanmetra.thechurchapp.ecclesiahollywood.R;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

public class BibleWebFragment extends HandlerFragment {

    /**
     * Example: en, v1, Gen and 3 give auto/en/v1/Gen/3 after the service address.
     */
    private String autoUrlFormat = BibleHandler.getServiceUrl(R.string.bible_api_url) + "auto/%s/%s/%s/%s";
    private String playlistUrlFormat = BibleHandler.getServiceUrl(R.string.bible_api_url) + "playlist/%s/%s/%s.xml?playlist=true";
    private static String newChapterPrefix = "fcbhbible:newchapter:";
    private static String playlistPrefix = "fcbhbible:playlist:";
    /**
     * The first %s is the escaped book id passed to the page's bookTitle function and the second
     * is the escaped chapter. The page then navigates to the resulting location, which
     * handleLocation routes to onChapterSelected.
     */
    private static String titleScriptFormat = "javascript:document.location = 'fcbhbible:newchapter:' + bookTitle(\"%s\") + ':%s'";

    protected BibleHandler bibleHandler;
    private WebView webView;
    /**
     * Set by onPageActiveChanged; the action bar title is only changed while this page is active,
     * so a hidden page cannot overwrite another page's title.
     */
    private boolean isVisibleToUser = false;

    public BibleWebFragment() {
        super();
    }


    public BibleWebFragment(final BibleHandler bibleHandler) {
        super( bibleHandler);
        this.bibleHandler = bibleHandler;
    }

    @Override
    public int getLayoutId() {
        return R.layout.bible;
    }


    /**
     * Returning true keeps the WebView from loading these custom locations itself; any other
     * location loads normally.
     */
    private Boolean handleLocation(String location) {
        Log.d("BibleActivity", "WebView location changed to " + location);
        if (location.startsWith(newChapterPrefix)) {
            onChapterSelected(location);
            return true;
        } else if (location.startsWith(playlistPrefix)) {
            openPlaylist(location);
            return true;
        }
        return false;
    }

    @Override
    public void onDataRefreshed() {
        Log.i("BibleFragment", "initializeContent()");

        updateActionBarTitle();

        // Clearing the flag first means a second call, such as from onResume, does not start a
        // duplicate load.
        if (bibleHandler.shouldReloadBibleText) {
            bibleHandler.shouldReloadBibleText = false;
            showLoading();
            try {
                String url = String.format(autoUrlFormat, bibleHandler.language, bibleHandler.version, bibleHandler.book, bibleHandler.chapter);
                Log.d("BibleFragment", "Bible: " + bibleHandler.toString());
                Log.d("BibleFragment", "Bible Content Url: " + url);
                webView.loadUrl(url);
            } catch (Exception error) {
                showGeneralError();
            }
        }
    }


    private void setupWebView() {
        webView = (WebView) findContentView(R.id.bible_webview);

        // JavaScript is needed for the title script, which is run through a javascript: URL after
        // each page load.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

        webView.setWebViewClient(createWebViewClient());
    }

    @Override
    public void onPageActiveChanged(boolean active) {
        super.onPageActiveChanged(active);
        isVisibleToUser = active;
        updateActionBarTitle();
    }

    private void onChapterSelected(String location) {
        bibleHandler.UpdateFromChapter(location);
        updateActionBarTitle();

    }

    private WebViewClient createWebViewClient() {
        final BibleWebFragment fragment = this;
        return new WebViewClient() {
            @Override
            public void onPageFinished(WebView webView, String url) {
                Log.d("BibleActivity", "createNewWebViewClient::onPageFinished: " + url);
                fragment.loadTitleScript();
                fragment.showContent();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                fragment.showGeneralError();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String location) {
                return fragment.handleLocation(location);
            }
        };
    }

    private void openPlaylist(String location) {
        bibleHandler.UpdateFromPlaylist(location);
        String urlString = String.format(playlistUrlFormat, bibleHandler.language, bibleHandler.version, bibleHandler.book);
        // Extra parameters from the playlist location are appended as query text after the fixed
        // playlist=true.
        if (bibleHandler.parameters != null && !bibleHandler.parameters.equals("")) {
            urlString += "&" + bibleHandler.parameters;
        }
        Log.d("BibleActivity", "Playlist url: " + urlString);
        // The handler's chapters count from 1 and the audio route counts from 0, so chapter 3
        // becomes "audio 2"; chapter 0 or below opens nothing.
        int chapter = Integer.parseInt(bibleHandler.chapter)-1;
        if (chapter >= 0) {
            NavigationHandler.navigate("audio " + chapter, urlString, getActivity());
        }
    }

    private void updateActionBarTitle() {
        // Only done when the activity is a MessageReceiver and the flag set in onPageActiveChanged
        // is true.
        if (getActivity() instanceof MessageReceiver && isVisibleToUser) {
            Log.d("BibleActivity", "Changing Bible Title to: " + bibleHandler.getDisplayName());
            ((MessageReceiver) getActivity()).setActionBarTitle(bibleHandler.getDisplayName());
        }
    }

    // Writes a value for use inside a quoted script string, using \\u escapes for everything but ASCII letters and digits
    private static String escapeScriptString(String value) {
        // null passes through, and String.format then writes it as the text null.
        if (value == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c < 128 && Character.isLetterOrDigit(c)) {
                builder.append(c);
            } else {
                builder.append(String.format("\\u%04x", (int) c));
            }
        }
        return builder.toString();
    }

    // The page script reports the book title back through a fcbhbible:newchapter: location
    private void loadTitleScript() {
        String scriptString = String.format(titleScriptFormat, escapeScriptString(bibleHandler.book), escapeScriptString(bibleHandler.chapter));
        Log.d("BibleActivity", "updateTitle: " + scriptString);
        webView.loadUrl(scriptString);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Back from the book, chapter or translation picker: load the picked text.
        if (bibleHandler != null && bibleHandler.shouldReloadBibleText && bibleHandler.hasData()) {
            onDataRefreshed();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        setContainerBackground(getBackgroundColorResId());

        setupWebView();

        if (bibleHandler != null) {
            // Each new view forces a text load, because the WebView set up here starts empty.
            bibleHandler.shouldReloadBibleText = true;
        }

        return view;
    }
}
