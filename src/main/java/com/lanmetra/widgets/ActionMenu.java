/*
 * Keeps a list of ActionMenuItems and shows it as a ListView inside a BaseBottomSheet. The sheet,
 * list and adapter are built on the first show and reused afterwards. addItem, clear and a
 * kept-open selection call refresh, which redraws the list once the adapter exists. A tap hands
 * the item to the listener, and its return value decides whether the sheet stays open or closes.
 */
package com.lanmetra.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.lanmetra.thechurchapp.ecclesiahollywood.R;
import com.lanmetra.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * A menu of ActionMenuItems shown in a bottom sheet. A tap goes to the listener; when it returns
 * true the sheet stays open and shows the items as they are now, otherwise it closes.
 */
public class ActionMenu {
    public interface ActionMenuListener {
        boolean onMenuItemSelected(ActionMenu menu, ActionMenuItem item);
    }

    private final Context context;
    /**
     * Shared with ItemAdapter, which reads it directly, so changes appear on screen only after
     * refresh.
     */
    private final List<ActionMenuItem> items = new ArrayList<>();
    private ActionMenuListener listener;
    private BaseBottomSheet sheet;
    private BaseAdapter adapter;

    public ActionMenu(Context context) {
        this.context = context;
    }

    public void setListener(ActionMenuListener listener) {
        this.listener = listener;
    }

    public void addItem(ActionMenuItem item) {
        items.add(item);
        refresh();
    }

    public void clear() {
        items.clear();
        refresh();
    }

    public int getItemCount() {
        return items.size();
    }

    public ActionMenuItem getItem(int position) {
        return items.get(position);
    }

    public void show() {
        // Built only once. The click handler reads listener and items at tap time, so later
        // changes to them still apply.
        if (sheet == null) {
            sheet = new BaseBottomSheet(context);
            ListView list = new ListView(context);
            adapter = new ItemAdapter();
            list.setAdapter(adapter);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    ActionMenuItem item = items.get(position);
                    // With no listener this is false, so the sheet closes.
                    boolean keepOpen = listener != null && listener.onMenuItemSelected(ActionMenu.this, item);
                    if (keepOpen) {
                        refresh();
                    } else {
                        dismiss();
                    }
                }
            });
            sheet.setContentView(list);
        }
        // Runs on every show, so items added while the sheet was hidden appear.
        refresh();
        sheet.show();
    }

    public void dismiss() {
        // Does nothing before the first show or when the sheet is already closed.
        if (sheet != null && sheet.isShowing()) {
            sheet.dismiss();
        }
    }

    private void refresh() {
        // The adapter is null until the first show; items changed before then are picked up when
        // show builds it.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private class ItemAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public ActionMenuItem getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id comes from the item itself, not from its position.
            return items.get(position).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when one is given; otherwise inflates action_menu_item without
            // attaching it to the parent.
            View view = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.action_menu_item, parent, false);
            ActionMenuItem item = items.get(position);
            ImageView icon = (ImageView) view.findViewById(R.id.action_menu_item_icon);
            if (icon != null) {
                // An icon resource of 0 means no icon. The image is then cleared, so a recycled
                // row keeps no stale icon; a title of 0 likewise sets null text.
                if (item.getIcon() != 0) {
                    icon.setImageResource(item.getIcon());
                } else {
                    icon.setImageDrawable(null);
                }
            }
            ViewUtil.setChildText(view, R.id.action_menu_item_title, item.getTitle() != 0 ? context.getString(item.getTitle()) : null, false);
            // Unchecked items are drawn at half opacity, but their rows still take taps.
            view.setAlpha(item.isChecked() ? 1f : 0.5f);
            return view;
        }
    }
}
