package com.lanmetra.thechurchapp.handlers.reader;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

import com.lanmetra.thechurchapp.ecclesiahollywood.R;
import com.lanmetra.thechurchapp.handlers.common.AnimatedListAdapter;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.util.FormatUtil;
import com.lanmetra.util.ViewUtil;
import com.lanmetra.util.glide.GlideRequestManager;

import java.util.List;

/**
 * The reader's drawer list. A tap on a row's cell_frame_1 (tagged with its TableRow) goes to the
 * click listener; the listener styles each bound row.
 */
public class ReaderTableAdapter extends AnimatedListAdapter<TableRow> {
    public interface Listener {
        void onBindRow(int position, View cell, TableRow row);
    }

    /**
     * Set when the list is rebuilt during a load; its rows then show at once instead of animating
     * in.
     */
    public boolean showLoading = false;

    private Listener rowListener = null;

    public ReaderTableAdapter(Context context, ListView listView, View.OnClickListener itemClickListener, GlideRequestManager requestManager, int layoutResId, List<TableRow> items) {
        super(context, listView, itemClickListener, requestManager, layoutResId, items);
    }

    public void setListener(Listener listener) {
        this.rowListener = listener;
    }

    @Override
    protected boolean isAnimatable() {
        return !showLoading;
    }

    @Override
    protected void bindView(int position, View view, TableRow row) {
        super.bindView(position, view, row);
        ViewUtil.setChildText(view, R.id.row_date, FormatUtil.formatDate(row.getDate(), true), true);

        View cell = view.findViewById(R.id.cell_frame_1);
        if (cell != null) {
            cell.setTag(row);
            cell.setOnClickListener(itemClickListener);
            if (rowListener != null) {
                rowListener.onBindRow(position, cell, row);
            }
        }
    }
}
