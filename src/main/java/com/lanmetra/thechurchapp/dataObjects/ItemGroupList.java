/*
 * A list of item groups, with index 0 for items before the buttons and index 1 for items after
 * them. It has helpers to test for items, add items by group index and look groups up by position.
 */
package com.lanmetra.thechurchapp.dataObjects;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;

import java.util.ArrayList;
import java.util.List;

public class ItemGroupList extends ArrayList<ItemGroupList.ItemGroup> {
    /**
     * Group indices accepted by hasItems(int) and addItem; only 0 and 1 are valid, and
     * GROUP_INDEX_MAX is the exclusive bound.
     */
    public static final int GROUP_INDEX_PREBUTTONS = 0;
    public static final int GROUP_INDEX_POSTBUTTONS = 1;
    public static final int GROUP_INDEX_MAX = 2;

    // Static, so that Gson builds groups with this constructor and an absent "position" stays -1.
    static class ItemGroup extends ItemList<NavigationItem> {
        @Expose
        public int position = -1;
    }

    /**
     * Checks every group, unlike hasItems(int), and tolerates groups whose items list is null.
     */
    public boolean hasItems() {
        for (int i = 0; i < size(); i++) {
            ItemGroup itemGroup = get(i);
            if (itemGroup.items != null && !itemGroup.items.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    public boolean hasItems( int groupIndex) {
        if (groupIndex < 0 || groupIndex >= GROUP_INDEX_MAX) { return false; }
        return size() > groupIndex && get(groupIndex).items.isEmpty() == false;
    }

    public void addItem(int groupIndex, int position, NavigationItem item) {
        if (groupIndex < 0 || groupIndex >= GROUP_INDEX_MAX) { return; }

        // Both groups are created and initialised on the first add, so adding to group 1 also
        // creates an empty group 0.
        while (size() < GROUP_INDEX_MAX) {
            ItemGroup itemGroup = new ItemGroup();
            itemGroup.init();
            add(itemGroup);
        }

        List<NavigationItem> thisItems = get(groupIndex).items;

        // A negative position appends; a position past the end makes List.add throw
        // IndexOutOfBoundsException.
        position = position < 0 ? thisItems.size() : position;
        thisItems.add(position, item);
    }

    public void addItem(int groupIndex, NavigationItem item) {
        addItem(groupIndex, -1, item);
    }

    /**
     * A group's explicit position takes precedence, and a group without one (-1) matches by its
     * index in the list; the first match wins, and null means no group matched.
     */
    public List<NavigationItem> getItems(int position) {
        for (int i = 0; i < size(); i++) {
            ItemGroup itemGroup = get(i);
            if (itemGroup.position == position || (itemGroup.position < 0 && i == position)) {
                return itemGroup.items;
            }
        }

        return null;
    }
}
