/*
 * Dialog that, each time it starts, finds the design library's bottom-sheet view and sets its
 * behavior to expanded, so the whole sheet shows rather than a peeking part.
 */
package com.lanmetra.widgets;

import android.content.Context;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.view.View;

/**
 * Bottom sheet of the app's menus and pickers; it opens fully expanded.
 */
public class BaseBottomSheet extends BottomSheetDialog {
    public BaseBottomSheet(Context context) {
        super(context);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Looked up after super.onStart(), once the dialog's content exists; without the sheet
        // view the default state stays.
        View sheet = findViewById(android.support.design.R.id.design_bottom_sheet);
        if (sheet != null) {
            BottomSheetBehavior.from(sheet).setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }
}
