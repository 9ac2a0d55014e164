/*
 * Binds a sectioned list in which each BibleVersion header shows its language name and each
 * BibleTranslation row shows its version name, with an indicator for the selection held in
 * BibleHandler. One row layout holds both a header part and a translation part. showHeaderRow
 * switches which part is visible on every bind, since a recycled view may last have shown the
 * other kind.
 */
package com.lanmetra.thechurchapp.handlers.bible;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanmetra.thechurchapp.ecclesiahollywood.R;
import com.lanmetra.thechurchapp.handlers.common.ListHandlerFragment;
import com.lanmetra.util.ViewUtil;

import java.util.List;

public class BibleVersionAdapter extends BibleListAdapter {

    public BibleVersionAdapter(ListHandlerFragment fragment, List items, BibleHandler bibleHandler) {
        super(fragment, items, bibleHandler);
    }

    public BibleTranslation getTranslation(int position) {
        return (BibleTranslation)getSectionItem(position);
    }

    protected void bindHeaderRow(int position, View convertView, BibleVersion version) {
        showHeaderRow(convertView, true);

        TextView headerName = (TextView) convertView.findViewById(R.id.bible_header_name);
        headerName.setText(version.language.languageName);
    }

    @Override
	public boolean isSectioned()
	{
		return true;
	}

    @Override
	protected void bindSectionItem(int position, View convertView, Object item)
	{
        // The cast sends the call to the private overload that takes a BibleTranslation, since
        // Java picks the more specific parameter type.
        bindSectionItem(position, convertView, (BibleTranslation)item);
	}

    private void bindSectionItem(int position, View convertView, BibleTranslation translation) {
        showHeaderRow(convertView, false);

        TextView translationName = (TextView) convertView.findViewById(R.id.bible_translation_name);
        translationName.setText(translation.versionName);

        ImageView currentIndicator = (ImageView) convertView.findViewById(R.id.bible_translation_current);
        // The row key and the current key are both built as version code followed by language
        // code; for example, codes "AB" and "CD" give "ABCD" on both sides when this row is the
        // current choice.
        String translationKey = translation.versionCode + translation.languageCode;
        String currentKey = bibleHandler.version + bibleHandler.language;
        setRowIndicator(currentIndicator, translationKey, currentKey);
    }

    @Override
	protected void bindSectionHeader(int position, View convertView, Object section)
	{
        BibleVersion version = (BibleVersion)section;
        bindHeaderRow(position, convertView, version);
	}

    /**
     * Both parts are set every time, so a view reused from a header never shows stale header
     * content under a translation, or the reverse.
     */
    private void showHeaderRow(View convertView, boolean shouldShow) {
        View headerRow = convertView.findViewById(R.id.bible_header_row);
        View bibleTranslationRow = convertView.findViewById(R.id.bible_translation_row);

        ViewUtil.setVisible(headerRow, shouldShow);
        ViewUtil.setVisible(bibleTranslationRow, !shouldShow);
    }
}
