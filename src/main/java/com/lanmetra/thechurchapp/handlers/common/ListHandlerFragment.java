package com.lanmetra.thechurchapp.handlers.common;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lanmetra.thechurchapp.ecclesiahollywood.R;

/**
 * A HandlerFragment around a ListView (@android:id/list) whose rows use getRowLayoutId()
 * as their layout. The scroll position is kept as a fraction of the list and restored by
 * restoreScrollPosition.
 */
public class ListHandlerFragment extends HandlerFragment implements AdapterView.OnItemClickListener {
    /**
     * First visible row as a fraction of the row count.
     */
    protected float scrollFraction = 0;

    public ListHandlerFragment() {
        super();
    }

    @SuppressLint("ValidFragment")
    public ListHandlerFragment(NavigationHandler navigationHandler) {
        super(navigationHandler);
    }

    @Override
    public int getLayoutId() {
        return R.layout.handler_list;
    }

    /**
     * The row layout.
     */
    public int getRowLayoutId() {
        return android.R.layout.simple_list_item_1;
    }

    public ListView getListView() {
        return (ListView) findContentView(android.R.id.list);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        ListView listView = getListView();
        if (listView != null) {
            listView.setOnItemClickListener(this);
        }
        return view;
    }

    public void setListAdapter(ListAdapter adapter) {
        ListView listView = getListView();
        if (listView != null) {
            listView.setAdapter(adapter);
        }
    }

    /**
     * Turns a list position into an item index (for lists with header rows).
     */
    protected int adjustPosition(int position) {
        return position;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    public void applyBackground() {
        setContainerBackground(getBackgroundColorResId());
    }

    public void restoreScrollPosition() {
        ListView listView = getListView();
        if (listView != null && listView.getCount() > 0) {
            listView.setSelection((int) (scrollFraction * listView.getCount()));
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        ListView listView = getListView();
        if (listView != null && listView.getCount() > 0) {
            scrollFraction = (float) listView.getFirstVisiblePosition() / listView.getCount();
        }
    }
}
