/*
 * Shows the Bible picker as two tabs, books and translations, for the shared BibleHandler.
 * onDataRefreshed rebuilds both tabs with placeholder Fragment classes and shows the current book
 * name. onTabChanged then supplies the real content by matching the tab title text, creating
 * BibleBookFragment or BibleVersionFragment on first use and reusing it afterwards.
 */
package com.lanmetra.thechurchapp.handlers.bible;

import android.annotation.SuppressLint;
import android.support.v4.app.Fragment;

import com.lanmetra.thechurchapp.ecclesiahollywood.R;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.subtabs.SubtabsFragment;

public class BibleTabsFragment extends SubtabsFragment {
    private int tabCount = 0;
    private Fragment booksFragment = null;

    @SuppressLint("ValidFragment")
    public BibleTabsFragment(final NavigationHandler handler) {
        super(handler);
    }

    public BibleTabsFragment(){

        super();
    }

    /**
     * Tabs are identified by their displayed title, so the comparison uses the same string
     * resources passed to addTab; a null title never matches.
     */
    private boolean isTabTitle(String tabTitle, int stringId) {
        String tabString = getActivity().getResources().getString(stringId);
        return tabTitle != null && tabTitle.equals(tabString);
    }

    @Override
    public void onDataRefreshed() {
        tabHost.clearAllTabs();
        addTab(R.string.fcbh_books, true, Fragment.class, null);
        addTab(R.string.fcbh_translations, false, Fragment.class, null);
        tabCount = tabHost.getTabWidget().getTabCount();

        // The cast requires the handler given to this fragment to be a BibleHandler.
        showMessage(((BibleHandler)navigationHandler).bookDisplayName);
        showContent();
    }

    private Fragment translationsFragment = null;

    @Override
    public void onTabChanged(String tabTitle) {
        Fragment fragment = null;
        if (isTabTitle(tabTitle, R.string.fcbh_books)) {
            if (booksFragment == null) {
                booksFragment = new BibleBookFragment(navigationHandler);
            }
            fragment = booksFragment;
        } else if (isTabTitle(tabTitle, R.string.fcbh_translations)){
            if (translationsFragment == null) {
                translationsFragment = new BibleVersionFragment(navigationHandler);
            }
            fragment = translationsFragment;
        }
        if (fragment != null) {
            showFragment(fragment, tabTitle);
        }
    }
}
