package com.lanmetra.thechurchapp.handlers.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanmetra.thechurchapp.api.Section;
import com.lanmetra.thechurchapp.dataObjects.BaseArrayAdapter;

import java.util.List;

/**
 * Array adapter whose rows all use one layout. A sectioned adapter holds api.Section items and
 * shows each as a header row followed by a row per item of the section.
 */
public class SectionedArrayAdapter<T> extends BaseArrayAdapter<T> {
    protected final int layoutResId;

    public SectionedArrayAdapter(Context context, int layoutResId, List<T> items) {
        super(context, layoutResId, items);
        this.layoutResId = layoutResId;
    }

    public boolean isSectioned() {
        return false;
    }

    @Override
    public int getCount() {
        if (!isSectioned()) {
            return super.getCount();
        }

        int count = 0;
        for (int i = 0; i < super.getCount(); i++) {
            List<?> sectionItems = ((Section) super.getItem(i)).getItems();
            count += 1 + (sectionItems != null ? sectionItems.size() : 0);
        }
        return count;
    }

    /**
     * The section item at a list position; null for a header row.
     */
    public Object getSectionItem(int position) {
        return findSectionRow(position, false);
    }

    /**
     * The section at a header position, or the item at an item position.
     */
    private Object findSectionRow(int position, boolean headerWanted) {
        int start = 0;
        for (int i = 0; i < super.getCount(); i++) {
            Section section = (Section) super.getItem(i);
            List<?> sectionItems = section.getItems();
            int size = sectionItems != null ? sectionItems.size() : 0;

            if (position == start) {
                return headerWanted ? section : null;
            }
            if (position <= start + size) {
                return headerWanted ? null : sectionItems.get(position - start - 1);
            }
            start += 1 + size;
        }
        return null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(layoutResId, parent, false);

        if (!isSectioned()) {
            bindItem(position, view, getItem(position));
        } else {
            Object header = findSectionRow(position, true);
            if (header != null) {
                bindSectionHeader(position, view, header);
            } else {
                bindSectionItem(position, view, getSectionItem(position));
            }
        }
        return view;
    }

    protected void bindItem(int position, View view, T item) {
    }

    protected void bindSectionHeader(int position, View view, Object section) {
    }

    protected void bindSectionItem(int position, View view, Object item) {
    }
}
