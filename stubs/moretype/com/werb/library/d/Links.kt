// Stand-in for the MoreType RecyclerView library (not served): the minified names of its link
// package (d.d multi link, d.g diff callback).
package com.werb.library.d

import androidx.recyclerview.widget.DiffUtil
import com.werb.library.link.RegisterItem

/** Picks the item type for each data item of type T. */
abstract class d<T> {
    abstract fun a(data: T): RegisterItem
}

/** A DiffUtil callback over the old list a() and the new list b(). */
abstract class g(private val oldItems: List<Any>, private val newItems: List<Any>) : DiffUtil.Callback() {

    fun a(): List<Any> = oldItems

    fun b(): List<Any> = newItems

    override fun getOldListSize(): Int = oldItems.size

    override fun getNewListSize(): Int = newItems.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
        oldItems[oldItemPosition] == newItems[newItemPosition]

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
        oldItems[oldItemPosition] == newItems[newItemPosition]
}
