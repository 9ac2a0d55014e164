/*
 * Binds inbox rows on top of ListAdapter2's own binding, always asking for a square thumbnail and
 * adding a title icon, an unread style, a line limit and a formatted date. A row is unread when no
 * read time is stored or its date is later than InboxHandler's last read time. The indicator view
 * follows the scale flag that the base passes to bindThumbnail.
 */
package com.lanmetra.thechurchapp.handlers.inbox;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.widget.TextViewCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.ecclesiahollywood.R;
import com.lanmetra.thechurchapp.handlers.table.ListAdapter2;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.util.FormatUtil;
import com.lanmetra.util.ViewUtil;
import com.lanmetra.util.glide.GlideImages;
import com.lanmetra.util.glide.GlideRequestManager;

import java.net.URL;
import java.util.List;

public class InboxRowAdapter<T> extends ListAdapter2<T> {
    public InboxRowAdapter(Context context, GlideRequestManager requestManager, int layoutId, List<T> list) {
        super(context, requestManager, layoutId, list);
    }

    @Override
    protected boolean showThumbnail() {
        return true;
    }

    @Override
    protected int getThumbnailWidth() {
        return getPixelSize(R.dimen.inbox_row_thumbnail_width);
    }

    @Override
    protected int getThumbnailHeight() {
        // Height reuses the width dimension, so the thumbnail is always square.
        return getPixelSize(R.dimen.inbox_row_thumbnail_width);
    }

    @Override
    protected void bindThumbnail(final int position, View view, ImageView thumbnail, ImageSet.ImageSpec spec, boolean scale) {
        super.bindThumbnail(position, view, thumbnail, spec, scale);

        // The unread-independent indicator is shown exactly when the base binding passes scale as
        // true.
        ViewUtil.setVisible(view.findViewById(R.id.inbox_item_indicator), scale);
    }

    @Override
    protected void bindView(int position, View view, T object) {
        super.bindView(position, view, object);
        // The base binding runs first for every object; only TableRows get the extra inbox
        // styling.
        if (!(object instanceof TableRow)) return;

        TableRow item = (TableRow)object;

        ImageView title_icon = (ImageView) view.findViewById(R.id.title_icon);
        if (title_icon != null) {
            Resources resources = TheChurchApp.getAppContext().getResources();
            int size = resources.getDimensionPixelSize(R.dimen.favorites_icon_size_small);

            // Requests the "title" image at the small favorites icon size; the icon is hidden when
            // the row has none.
            URL url = item.getOptimalUrl(size, size, "title");
            String title_icon_url = url != null ? url.toString() : null;

            if (title_icon_url != null)
                GlideImages.load(title_icon_url, this.requestManager).into(title_icon);

            ViewUtil.setVisible(title_icon, title_icon_url != null);
        }

        TextView textView = (TextView) view.findViewById(R.id.row_name);
        if (textView != null) {
            // Rows without a date count as time 0; e.g. with lastReadTime 1000, a row at 2000 is
            // unread and a row at 500 or undated is read.
            long rowTime = item.getDate() != null ? item.getDate().getTime() : 0;
            long lastReadTime = InboxHandler.getLastReadTime();
            boolean isUnread = lastReadTime <= 0 || lastReadTime < rowTime;

            TextViewCompat.setTextAppearance(textView, isUnread ? R.style.InboxRowTitle_Unread : R.style.InboxRowTitle);
            // Two lines when the row has both a date and an alternative, three otherwise.
            textView.setMaxLines(item.getDate() != null && item.getAlternative() != null ? 2 : 3);
        }

        ViewUtil.setChildText(view, R.id.row_date, FormatUtil.formatDate(item.getDate(), true), true);
    }
}
