package com.lanmetra.thechurchapp.dataObjects

import android.content.Context
import android.widget.ArrayAdapter

/**
 * Shows its own copy of the last list handed in, so neither the constructor nor `setItems` ever
 * changes the caller's list.
 */
open class BaseArrayAdapter<T> : ArrayAdapter<T> {

    constructor(context: Context, resource: Int, objects: List<T?>) : super(context, resource, ArrayList<T?>(objects))

    @JvmOverloads
    open fun setItems(items: List<T?>, notifyChange: Boolean = true) {
        // Read again even when it is the same list object, as it may have changed in place.
        // Stops `clear()` and `addAll()` from each notifying observers. Listeners then hear
        // about the change at most once, and only when `notifyChange` is true.
        setNotifyOnChange(false)
        clear()
        addAll(items)
        if (notifyChange) {
            notifyDataSetChanged()
        }
    }
}
