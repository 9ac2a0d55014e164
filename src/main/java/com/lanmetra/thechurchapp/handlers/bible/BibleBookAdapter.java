/*
 * Binds one downloaded book to a row of the book picker. The row shows the book's name, and its
 * indicator image marks the row whose book id matches the book currently held by the shared
 * BibleHandler.
 */
package com.lanmetra.thechurchapp.handlers.bible;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanmetra.thechurchapp.ecclesiahollywood.R;
import com.lanmetra.thechurchapp.handlers.common.ListHandlerFragment;

import java.util.List;

public class BibleBookAdapter extends BibleListAdapter<BibleBook> {

    public BibleBookAdapter(ListHandlerFragment handlerFragment, List<BibleBook> objects, BibleHandler bibleHandler) {
        super(handlerFragment, objects, bibleHandler);
    }

    @Override
    protected void bindItem(int position, View view, BibleBook bibleBook) {
        TextView name = (TextView) view.findViewById(R.id.bible_book_name);
        ImageView indicator = (ImageView) view.findViewById(R.id.bible_book_current);

        name.setText(bibleBook.bookName);

        setRowIndicator(indicator, bibleBook.bookId, bibleHandler.book);
    }
}
