/*
 * Lists the chapters of the book held in the shared BibleHandler and returns to the text view once
 * a chapter is picked. BibleListFragment, BibleChapterParser and BibleChapterAdapter do the
 * download, parsing and row binding. This class builds the URL from language, version and book,
 * and shows the book's display name as the header message. Picking a chapter sets the handler's
 * chapter and reload flag, then finishes the hosting activity instead of popping a fragment.
 */
package com.lanmetra.thechurchapp.handlers.bible;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.lanmetra.thechurchapp.ecclesiahollywood.R;
import com.lanmetra.thechurchapp.handlers.common.ListHandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

import java.util.List;

public class BibleChapterFragment extends BibleListFragment<BibleChapter> {
    /**
     * Example: language en, version v1 and book Gen give chapters/en/v1/Gen.json after the service
     * address.
     */
    private String chaptersUrlFormat = BibleHandler.getServiceUrl(R.string.bible_api_url) + "chapters/%s/%s/%s.json";

    public BibleChapterFragment(){
        super();
    }

    @SuppressLint("ValidFragment")
    public BibleChapterFragment(NavigationHandler navigationHandler) {
        super(navigationHandler);
    }


    @Override
    protected BibleListAdapter<BibleChapter> createAdapter(ListHandlerFragment listHandlerFragment, List<BibleChapter> chapters, BibleHandler bibleHandler) {
        return new BibleChapterAdapter(listHandlerFragment, chapters, bibleHandler);
    }

    @Override
    public int getRowLayoutId() {
        return R.layout.bible_chapter_row;
    }

    @Override
    protected String getListUrl() {
        return String.format(chaptersUrlFormat, bibleHandler.language, bibleHandler.version, bibleHandler.book);
    }

    @Override
    protected ItemParser<BibleChapter> createParser() {
        return new BibleChapterParser();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {

        View view = super.onCreateView(layoutInflater, viewGroup, bundle);
        showMessage(bibleHandler.bookDisplayName);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        BibleChapter  chapter = items.get(position);
        bibleHandler.chapter = chapter.chapterId;
        bibleHandler.shouldReloadBibleText = true;
        // Finishing the activity closes the whole picker, so BibleWebFragment.onResume sees
        // shouldReloadBibleText and loads the chosen chapter.
        getActivity().finish();
    }
}
