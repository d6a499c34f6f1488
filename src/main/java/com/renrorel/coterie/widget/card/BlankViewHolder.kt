/*
 * Binds nothing, so a PlaceholderItem row shows only its inflated view, with no data and no click
 * routing.
 */
package com.renrorel.coterie.widget.card

import android.view.View
import com.renrorel.coterie.model.PlaceholderItem
import com.werb.library.MoreViewHolder

class BlankViewHolder(containerView: View)
    : MoreViewHolder<PlaceholderItem>(containerView) {
    override fun bindData(data: PlaceholderItem, payloads: List<Any>) {

    }
}
