/*
 * Matches GoodsInfo entries by id and compares six displayed values for their contents. Two of
 * those values come from getRecommendText and hasCoupon, called on each entry, rather than being
 * read straight from fields. Entries that are not GoodsInfo on either side leave both results at
 * their false default.
 */
package com.renrorel.coterie.widget.diff

import com.renrorel.coterie.ui.mall.model.GoodsInfo
import com.renrorel.coterie.ui.mall.model.getRecommendText
import com.renrorel.coterie.ui.mall.model.hasCoupon

class GoodsDiffCallback(oldItem: List<Any>, newItem: List<Any>) : com.werb.library.d.g(oldItem, newItem) {

    override fun getNewListSize(): Int = b().size

    override fun getOldListSize(): Int = a().size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {

        var areItemsTheSame = false
        val oldItem = a()[oldItemPosition]
        val newItem = b()[newItemPosition]
        if (oldItem is GoodsInfo && newItem is GoodsInfo) {
            areItemsTheSame = oldItem.id == newItem.id
        }

        return areItemsTheSame
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        var areContentsTheSame = false
        val oldItem = a()[oldItemPosition]
        val newItem = b()[newItemPosition]
        if (oldItem is GoodsInfo && newItem is GoodsInfo) {
            // The results of getRecommendText and hasCoupon are compared, so a change in the data
            // they read only counts if it changes what they return.
            areContentsTheSame = oldItem.title == newItem.title &&
                    oldItem.imageUrl == newItem.imageUrl &&
                    oldItem.getRecommendText() == newItem.getRecommendText() &&
                    oldItem.shopName == newItem.shopName &&
                    oldItem.detailUrl == newItem.detailUrl &&
                    oldItem.hasCoupon() == newItem.hasCoupon()
        }
        return areContentsTheSame

    }


}
