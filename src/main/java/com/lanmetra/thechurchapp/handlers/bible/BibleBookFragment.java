/*
 * Lists the books for the current language and version. When a book is tapped, it records that
 * book in the shared BibleHandler and opens the chapter list for it. BibleListFragment does the
 * download, parsing and row binding; this class only supplies the URL, BibleBookParser,
 * BibleBookAdapter and the click handling. Language and version are read from the handler when the
 * URL is built, so they must be set before the view is created.
 */
package com.lanmetra.thechurchapp.handlers.bible;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.AdapterView;

import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.ecclesiahollywood.R;
import com.lanmetra.thechurchapp.handlers.common.ListHandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

import java.util.List;

public class BibleBookFragment extends BibleListFragment<BibleBook> {
    /**
     * Filled with language then version, e.g. en and v1 give books/en/v1.json appended to the
     * resolved service address.
     */
    private String booksUrlFormat = BibleHandler.getServiceUrl(R.string.bible_api_url) + "books/%s/%s.json";

    public BibleBookFragment(){
        super();
    }

    @SuppressLint("ValidFragment")
    public BibleBookFragment(NavigationHandler navigationHandler) {
        super(navigationHandler);
    }


    @Override
    protected BibleListAdapter<BibleBook> createAdapter(ListHandlerFragment listHandlerFragment, List<BibleBook> books, BibleHandler bibleHandler) {
        return new BibleBookAdapter(listHandlerFragment, books, bibleHandler);
    }

    @Override
    public int getRowLayoutId() {
        return R.layout.bible_book_row;
    }

    @Override
    protected String getListUrl() {
        return String.format(booksUrlFormat, bibleHandler.language, bibleHandler.version);
    }

    @Override
    protected ItemParser<BibleBook> createParser() {
        return new BibleBookParser();
    }

    // Keeps the current chapter when the same book is picked again, otherwise starts at chapter 1
    private String chapterForBook(BibleBook bibleBook) {
        if (bibleBook.bookId.equals(bibleHandler.book)) {
            return bibleHandler.chapter;
        }
        return "1";
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        // chapterForBook must run before book is overwritten, since it compares against the
        // previously selected book. For example, picking Gen again while at chapter 5 keeps 5, and
        // picking Exo resets to 1. The raised flag makes the text view reload once the picker
        // closes.
        BibleBook book = items.get(position);
        bibleHandler.chapter = chapterForBook(book);
        bibleHandler.book = book.bookId;
        bibleHandler.bookDisplayName = book.bookName;
        bibleHandler.shouldReloadBibleText = true;

        final BibleChapterFragment bibleChapterFragment = new BibleChapterFragment(bibleHandler);

        ((FragmentHostActivity) getActivity()).addFragment(bibleChapterFragment);
    }
}
