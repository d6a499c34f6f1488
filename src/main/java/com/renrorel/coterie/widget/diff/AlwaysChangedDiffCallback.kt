/*
 * Sizes come from a() for the old side and b() for the new side, and every position pair is judged
 * to be neither the same item nor the same contents.
 */
package com.renrorel.coterie.widget.diff

class AlwaysChangedDiffCallback(oldItem: List<Any>, newItem: List<Any>) :
    com.werb.library.d.g(oldItem, newItem) {

    override fun getNewListSize(): Int = b().size

    override fun getOldListSize(): Int = a().size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return false
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return false
    }
}
