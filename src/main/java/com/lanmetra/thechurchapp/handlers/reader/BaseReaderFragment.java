package com.lanmetra.thechurchapp.handlers.reader;

import android.annotation.SuppressLint;
import android.view.View;

import com.lanmetra.thechurchapp.ecclesiahollywood.R;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.table.PlainTableView;

/**
 * A table screen that reads its rows one page at a time: the rows are the list of a side drawer,
 * and taps on a row (cell_frame_1, tagged with its TableRow) and on the screen's own controls
 * come to onClick.
 */
public abstract class BaseReaderFragment extends PlainTableView implements View.OnClickListener {

    public BaseReaderFragment() {
        super();
    }

    @SuppressLint("ValidFragment")
    public BaseReaderFragment(NavigationHandler navigationHandler) {
        super(navigationHandler);
    }

    /**
     * The drawer row: cell_frame_1 holding cell_container with row_name, row_date and row_alt.
     */
    @Override
    public int getRowLayoutId() {
        return R.layout.table_row_reader;
    }
}
