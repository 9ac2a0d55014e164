package com.lanmetra.thechurchapp.dataObjects

import android.content.Context
import android.widget.ArrayAdapter

/**
 * Keeps a reference to the last list handed in, so `setItems` can tell when it is given the same
 * list again.
 */
open class BaseArrayAdapter<T> : ArrayAdapter<T> {
    
    private var items: List<T?>

    constructor(context: Context, resource: Int, objects: List<T?>) : super(context, resource, objects) {
        items = objects
    }

    @JvmOverloads
    open fun setItems(items: List<T?>, notifyChange: Boolean = true) {
        // Compared by identity, not contents: the same list object skips the reload, even if it
        // was changed in place.
        if (items !== this.items) {
            this.items = items
            // Stops `clear()` and `addAll()` from each notifying observers. Listeners then hear
            // about the change at most once, and only when `notifyChange` is true.
            setNotifyOnChange(false)
            clear()
            addAll(items)
        }
        if (notifyChange) {
            notifyDataSetChanged()
        }
    }
}
