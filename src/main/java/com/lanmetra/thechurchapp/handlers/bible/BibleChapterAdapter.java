/*
 * Binds one chapter to a row of the chapter picker. The row shows the chapter's name and is marked
 * as current when its id matches the chapter stored in the shared BibleHandler, compared without
 * regard to case.
 */
package com.lanmetra.thechurchapp.handlers.bible;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanmetra.thechurchapp.ecclesiahollywood.R;
import com.lanmetra.thechurchapp.handlers.common.ListHandlerFragment;

import java.util.List;

public class BibleChapterAdapter extends BibleListAdapter<BibleChapter> {

    public BibleChapterAdapter(ListHandlerFragment listHandlerFragment, List<BibleChapter> objects, BibleHandler bibleHandler) {
        super(listHandlerFragment, objects, bibleHandler);
    }

    @Override
    protected void bindItem(int position, View view, BibleChapter bibleChapter) {
        TextView name = (TextView) view.findViewById(R.id.bible_chapter_name);
        ImageView indicator = (ImageView) view.findViewById(R.id.bible_chapter_current);

        name.setText(bibleChapter.chapterName);

        // Compares chapterId, not chapterName, with bibleHandler.chapter, which
        // BibleHandler.setChapter reduces to digits only.
        setRowIndicator(indicator, bibleChapter.chapterId, bibleHandler.chapter);
    }
}
