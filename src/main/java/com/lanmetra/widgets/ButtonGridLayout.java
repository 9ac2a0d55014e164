/*
 * Layout that places its children two per row in equal-width columns, and fills itself with one
 * tinted button per navigation item whose tap runs that item's handler against the given activity.
 * onMeasure and onLayout each derive the same column width from the content width and spacing, so
 * they must change together. spansRow picks out a lone last child, which onMeasure gives the whole
 * content width and onLayout places at the left padding.
 */
package com.lanmetra.widgets;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.ecclesiahollywood.R;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ColorUtil;
import com.lanmetra.util.ViewUtil;

import java.util.List;

/**
 * Lays its children out in a grid of two equal columns with button_grid_spacing between them; a
 * last child alone in its row spans the full width.
 */
public class ButtonGridLayout extends ViewGroup {
    private static final int COLUMNS = 2;

    /**
     * Gap in pixels, used both between the two columns and between rows.
     */
    private final int spacing;

    public ButtonGridLayout(Context context) {
        this(context, null);
    }

    public ButtonGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        spacing = context.getResources().getDimensionPixelSize(R.dimen.button_grid_spacing);
    }

    /**
     * Adds a themed button per item that opens the item's handler. With skipHidden, items whose
     * hideItem() is true get no button.
     */
    public void addButtons(List<NavigationItem> items, boolean skipHidden, final Activity activity) {
        if (items == null) {
            return;
        }

        // Read once per call; with no palette the buttons keep the default button look.
        ColorPalette palette = ApplicationInstance.getThemePalette();
        for (final NavigationItem item : items) {
            if (skipHidden && item.hideItem()) {
                continue;
            }

            Button button = new Button(getContext());
            button.setText(item.getName());
            button.setAllCaps(false);
            if (palette != null) {
                ViewUtil.setBackgroundTint(button, ColorUtil.parseColorOrDefault(palette.block));
                button.setTextColor(ColorUtil.parseColorOrDefault(palette.blockAccent));
            }
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    NavigationHandler handler = item.getNavigationHandler();
                    if (handler != null) {
                        handler.navigate(activity);
                    }
                }
            });
            // MATCH_PARENT has no effect on size here: onMeasure gives each child an exact width
            // of its own.
            addView(button, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    private boolean spansRow(int index, int count) {
        // True only for the last child when it starts a row, that is with an odd count: with 5
        // children index 4 spans (4 == 4 and 4 % 2 == 0); with 4 children index 3 does not.
        return index == count - 1 && index % COLUMNS == 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int content = width - getPaddingLeft() - getPaddingRight();
        // Example: width 1000, no padding, spacing 20 gives (1000 - 20) / 2 = 490 per column,
        // while a spanning child gets all 1000.
        int columnWidth = (content - (COLUMNS - 1) * spacing) / COLUMNS;
        int count = getChildCount();

        int height = getPaddingTop() + getPaddingBottom();
        int rowHeight = 0;
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            int childWidth = spansRow(i, count) ? content : columnWidth;
            // An unspecified height lets each child choose its own; Math.max keeps the width from
            // going negative when padding and spacing exceed the view's width.
            child.measure(MeasureSpec.makeMeasureSpec(Math.max(0, childWidth), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
            // A row ends after the second column or at the last child, and spacing follows every
            // row but the last: 3 children 100 high with spacing 20 give 100 + 20 + 100 = 220 plus
            // padding.
            if (i % COLUMNS == COLUMNS - 1 || i == count - 1) {
                height += rowHeight + (i == count - 1 ? 0 : spacing);
                rowHeight = 0;
            }
        }
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int content = r - l - getPaddingLeft() - getPaddingRight();
        int columnWidth = (content - (COLUMNS - 1) * spacing) / COLUMNS;
        int count = getChildCount();

        int top = getPaddingTop();
        int rowHeight = 0;
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            // Column 0 starts at the left padding and column 1 one column width plus spacing
            // further; a spanning last child lands in column 0 and takes its measured full width.
            int left = getPaddingLeft() + (i % COLUMNS) * (columnWidth + spacing);
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
            // Rows advance only after the second column, so a lone last child needs no step.
            if (i % COLUMNS == COLUMNS - 1) {
                top += rowHeight + spacing;
                rowHeight = 0;
            }
        }
    }
}
