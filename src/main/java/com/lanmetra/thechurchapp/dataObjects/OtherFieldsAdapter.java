/*
 * Fills otherfields_row views with each FieldItem's title and subtitle as label and value, reusing
 * the view the list passes back when there is one. A row is tappable only when its item has a
 * NavigationHandler, and a tap navigates from the tapped view's context.
 */
package com.lanmetra.thechurchapp.dataObjects;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanmetra.thechurchapp.ecclesiahollywood.R;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.ViewUtil;

import java.util.List;

/**
 * Rows of label/value fields. A field with a handler navigates to it when tapped.
 */
public class OtherFieldsAdapter extends BaseArrayAdapter<FieldItem> {

    public OtherFieldsAdapter(Context context, List<FieldItem> items) {
        super(context, R.layout.otherfields_row, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : ViewUtil.inflateLayout(R.layout.otherfields_row, null, getContext());

        // A null item returns the row untouched, so a recycled view keeps the text and click
        // listener of whatever it showed before.
        final FieldItem item = getItem(position);
        if (item == null) {
            return view;
        }

        ((TextView) view.findViewById(R.id.otherfield_title)).setText(item.title);
        ((TextView) view.findViewById(R.id.otherfield_value)).setText(item.subtitle);

        // Captured as final so the listener navigates with the handler of this bind, not of a
        // later reuse of the view.
        final NavigationHandler handler = item.getNavigationHandler();
        if (handler != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handler.navigate(v.getContext());
                }
            });
        } else {
            // A recycled view may still carry the listener of an earlier tappable row; clearing
            // the listener and the clickable state stops a plain row from navigating or showing
            // press feedback.
            view.setOnClickListener(null);
            view.setClickable(false);
        }
        return view;
    }
}
