/*
 * Handles a list that mixes Coterie entries with String and CoterieItem entries. Coterie entries
 * match by id and compare nine displayed fields for their contents. Any two Strings, or any two
 * CoterieItems, count as the same item, yet their contents are always reported different, because
 * areContentsTheSame returns true only for Coterie pairs.
 */
package com.renrorel.coterie.widget.diff

import com.renrorel.coterie.model.Coterie
import com.renrorel.coterie.model.CoterieItem

class CoterieDiffCallback(oldItem: List<Any>, newItem: List<Any>) :
    com.werb.library.d.g(oldItem, newItem) {

    override fun getNewListSize(): Int = b().size

    override fun getOldListSize(): Int = a().size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldData = a()[oldItemPosition]
        val newData = b()[newItemPosition]

        return when {
            oldData is Coterie && newData is Coterie -> {
                oldData.id == newData.id
            }

            // The String values themselves are not compared, so a different String at a matched
            // position still counts as the same item.
            oldData is String && newData is String -> {
                true
            }

            oldData is CoterieItem && newData is CoterieItem -> {
                true
            }

            else -> false
        }


    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldData = a()[oldItemPosition]
        val newData = b()[newItemPosition]
        return if (oldData is Coterie && newData is Coterie) {
            oldData.name == newData.name &&
                    oldData.addIcon == newData.addIcon &&
                    oldData.admin?.nickname == newData.admin?.nickname &&
                    oldData.icon?.url == newData.icon?.url &&
                    oldData.expire_inform == newData.expire_inform &&
                    oldData.me?.expired == newData.me?.expired &&
                    oldData.kind == newData.kind &&
                    oldData.isSelected == newData.isSelected &&
                    oldData.unRead == newData.unRead
        } else {
            false
        }
    }
}
