/*
 * Binds a GapLine by setting the row's left padding to its margin, and sets the top, right and
 * bottom padding to zero.
 */
package com.renrorel.coterie.widget.card

import android.view.View
import com.renrorel.coterie.R
import com.werb.library.MoreViewHolder
import com.werb.library.link.LayoutID

@LayoutID(R.layout.layout_gap_line)
class GapLineViewHolder(containerView: View) : MoreViewHolder<GapLine>(containerView) {
    override fun bindData(data: GapLine, payloads: List<Any>) {
        containerView.setPadding(data.margin, 0, 0, 0)
    }
}
