/*
 * Compares two lists of chat items for list diffing, handling LiveMessage2 and UserInfo entries.
 * Identity uses msgId for messages and id for users. Content equality compares selected fields
 * only. A pair of mixed or other types always counts as different.
 */
package com.renrorel.coterie.ui.home.coterie.live

import com.renrorel.coterie.ui.login.UserInfo
import com.werb.library.d.g

class MessageDiffCallback(oldItem: List<Any>, newItem: List<Any>) : g(oldItem, newItem) {
    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        // Entries are read from a() at the old position and from b() at the new one.
        val oldData = a()[oldItemPosition]
        val newData = b()[newItemPosition]
        return if (oldData is LiveMessage2 && newData is LiveMessage2) {
            oldData.msgId == newData.msgId
        } else if (oldData is UserInfo && newData is UserInfo) {
            oldData.id == newData.id
        } else {
            return false
        }

    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldData = a()[oldItemPosition]
        val newData = b()[newItemPosition]
        // msgId, self, peer and a subclass's content are not compared, so changes only there
        // report equal contents.
        return if (oldData is LiveMessage2 && newData is LiveMessage2) {
            !(oldData.sender != newData.sender ||
                    oldData.nickname != newData.nickname ||
                    oldData.timestamp != newData.timestamp ||
                    oldData.extendedInfo != newData.extendedInfo)
        } else if (oldData is UserInfo && newData is UserInfo) {
            !(oldData.id != newData.id ||
                    oldData.nickname != newData.nickname)
        } else {
            return false
        }
    }

    override fun getOldListSize(): Int {
        return a().size
    }

    override fun getNewListSize(): Int {
        return b().size
    }

}
