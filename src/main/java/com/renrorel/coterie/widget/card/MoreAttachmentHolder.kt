/*
 * Shows the fixed square 'more' tile. It is sized in init like the other tiles, and its data
 * method ignores whatever item it receives.
 */
package com.renrorel.coterie.widget.card

import android.view.View
import com.renrorel.coterie.R
import com.werb.library.c_2
import com.werb.library.link.LayoutID

@LayoutID(R.layout.layout_view_punch_sub_more)
class MoreAttachmentHolder(containerView: View) : c_2<Any>(containerView) {

    init {
        containerView.layoutParams.width = CardSizes.size
        containerView.layoutParams.height = CardSizes.size
    }

    override fun a(data: Any, payloads: List<Any>) {
    }
}
