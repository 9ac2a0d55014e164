package com.lanmetra.widgets.appMenu;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.ecclesiahollywood.R;
import com.lanmetra.thechurchapp.handlers.table.ListAdapter2;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ColorUtil;
import com.lanmetra.util.glide.GlideRequestManager;

import java.util.List;

/**
 * Rows of the side menu in the side menu's colours; the row at selectedPosition is drawn in the
 * primary accent colour, the others in the secondary one.
 */
public class MenuAdapter<T extends TableRow> extends ListAdapter2<T> {
    public MenuAdapter(Context context, GlideRequestManager requestManager, int layoutResId, List<T> items) {
        super(context, requestManager, layoutResId, items);
    }

    @Override
    protected void bindView(int position, View view, T item) {
        super.bindView(position, view, item);

        boolean checked = position == selectedPosition;
        view.setActivated(checked);
        TextView name = (TextView) view.findViewById(R.id.row_name);
        ColorPalette palette = ApplicationInstance.getSideMenuThemePalette();
        if (name != null && palette != null) {
            name.setTextColor(ColorUtil.parseColorOrDefault(checked ? palette.primaryAccent : palette.secondaryAccent));
        }
    }
}
