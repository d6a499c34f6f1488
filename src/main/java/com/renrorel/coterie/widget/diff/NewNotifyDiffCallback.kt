/*
 * Matches NewNotify entries by messageId and treats their contents as equal when NewNotifyHelper
 * returns the same content and the same type for both entries. Entries of any other type give
 * false for both checks.
 */
package com.renrorel.coterie.widget.diff

import com.renrorel.coterie.model.NewNotify
import com.renrorel.coterie.model.NewNotifyHelper

class NewNotifyDiffCallback(oldItem: List<Any>, newItem: List<Any>) : com.werb.library.d.g(oldItem, newItem) {

    override fun getNewListSize(): Int = b().size

    override fun getOldListSize(): Int = a().size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldData = a()[oldItemPosition]
        val newData = b()[newItemPosition]
        return if (oldData is NewNotify && newData is NewNotify) {
            oldData.messageId == newData.messageId
        } else {
            false
        }
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldItem = a()[oldItemPosition]
        val newItem = b()[newItemPosition]
        return if (oldItem is NewNotify && newItem is NewNotify) {
            // The helper's results are compared instead of the entries' own fields, so two
            // notifications that differ only in what the helper ignores count as unchanged.
            NewNotifyHelper.getContent(oldItem) == NewNotifyHelper.getContent(newItem)
                    && NewNotifyHelper.getType(oldItem) == NewNotifyHelper.getType(newItem)
        } else {
            false
        }

    }

}
