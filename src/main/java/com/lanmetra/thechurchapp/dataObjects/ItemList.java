/*
 * A Gson-exposed holder for an observable item list, which stays null until init creates it.
 */
package com.lanmetra.thechurchapp.dataObjects;

import android.databinding.ObservableArrayList;

import com.google.gson.annotations.Expose;

public class ItemList<T>  {
    @Expose
    public ObservableArrayList<T> items = null;

    public void init() {
        if (items == null) {
            items = new ObservableArrayList<>();
        }
    }

    /**
     * Returns null when the list is missing or the index is at or past the end.
     */
    public T getItem(int position) {
        return (items != null && items.size() > position) ? items.get(position) : null;
    }
}
