/*
 * Row holder for the divider layout named in LayoutID; its override of a ignores the Short data
 * and any payloads.
 */
package com.renrorel.coterie.widget.card

import android.view.View
import com.renrorel.coterie.R
import com.werb.library.c_2
import com.werb.library.link.LayoutID

@LayoutID(R.layout.layout_apply_detail_message_divider_item)
class DividerViewHolder(containerView: View) : c_2<Short>(containerView) {

    // The divider layout has nothing to bind.
    override fun a(data: Short, payloads: List<Any>) {

    }
}
