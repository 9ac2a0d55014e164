/*
 * Shared base for the book and chapter row adapters. It hands the fragment's activity and row
 * layout to SectionedArrayAdapter and keeps the BibleHandler that subclasses read to decide which
 * row is current; setRowIndicator is their common way to show that.
 */
package com.lanmetra.thechurchapp.handlers.bible;

import android.util.Log;
import android.widget.ImageView;

import com.lanmetra.thechurchapp.ecclesiahollywood.R;
import com.lanmetra.thechurchapp.handlers.common.ListHandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.SectionedArrayAdapter;

import java.util.List;

/**
 * Base adapter for the book and chapter lists. The row layout comes from the fragment's
 * getRowLayoutId.
 */
public abstract class BibleListAdapter<T>  extends SectionedArrayAdapter<T> {

    public BibleListAdapter(ListHandlerFragment listHandlerFragment, List<T> items, BibleHandler bibleHandler) {
        super(listHandlerFragment.getActivity(), listHandlerFragment.getRowLayoutId(), items);
        this.bibleHandler = bibleHandler;
    }

    protected BibleHandler bibleHandler;

    protected void setRowIndicator(ImageView indicator, String current, String selected) {
        // Does nothing when the row has no indicator view or either value is null, leaving
        // whatever image the row already had. The comparison ignores case, so gen and GEN count as
        // the same book.
        if (indicator != null && current != null && selected != null) {
            Boolean isCurrent = current.toLowerCase().equals(selected.toLowerCase());

            Log.d("BibleListAdapter", "setRowIndicator: Current: " + current + " Selected: " + selected+ " is same: " + isCurrent.toString());
            int drawableId = isCurrent ? R.drawable.bible_menu_item_selected : R.drawable.bible_menu_item;
            indicator.setImageResource(drawableId);
        }
    }
}
