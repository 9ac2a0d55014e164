package com.lanmetra.thechurchapp.handlers.base;

import android.annotation.SuppressLint;
import android.os.SystemClock;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import com.lanmetra.thechurchapp.handlers.common.ListHandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

/**
 * A list screen whose whole layout is getLayoutResId() (with a ListView @android:id/list) and
 * whose rows click through this fragment. Subclasses build the list in setup().
 */
public class ListFragment extends ListHandlerFragment implements View.OnClickListener {
    private static final long CLICK_INTERVAL_MS = 1000;

    private ListAdapter adapter;
    private long lastClickTime = 0;

    public ListFragment() {
        super();
    }

    @SuppressLint("ValidFragment")
    public ListFragment(NavigationHandler navigationHandler) {
        super(navigationHandler);
    }

    /**
     * The list is part of the container layout.
     */
    @Override
    public int getLayoutId() {
        return 0;
    }

    public void setup() {
        setupAdapter();
        refreshContent();
    }

    protected void setupAdapter() {
    }

    protected void addSpacerHeader() {
    }

    protected boolean usesSearchBar() {
        return false;
    }

    protected boolean usesFab() {
        return false;
    }

    public void setAdapter(ListAdapter adapter) {
        this.adapter = adapter;
        setListAdapter(adapter);
    }

    /**
     * Redraws the rows and shows the list.
     */
    public void refreshContent() {
        if (adapter instanceof BaseAdapter) {
            ((BaseAdapter) adapter).notifyDataSetChanged();
        }
        showContent();
    }

    /**
     * False for a click that follows the last handled one too quickly.
     */
    protected boolean shouldHandleClick(View view) {
        long now = SystemClock.elapsedRealtime();
        if (lastClickTime != 0 && now - lastClickTime < CLICK_INTERVAL_MS) {
            return false;
        }
        lastClickTime = now;
        return true;
    }

    @Override
    public void onClick(View view) {
    }
}
