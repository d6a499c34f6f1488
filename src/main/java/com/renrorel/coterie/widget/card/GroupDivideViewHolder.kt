/*
 * Binds a group header: it sets the title, stores the GroupsDivide as the row's tag, turns the
 * arrow according to check, and routes row clicks outward.
 */
package com.renrorel.coterie.widget.card

import android.view.View
import com.renrorel.coterie.R
import com.werb.library.MoreViewHolder
import com.werb.library.link.LayoutID
import kotlinx.android.synthetic.main.layout_group_divide.*

/**
 * description: 分组标题
 */
@LayoutID(R.layout.layout_group_divide)
class GroupDivideViewHolder(containerView: View)
    : MoreViewHolder<GroupsDivide>(containerView) {
    override fun bindData(data: GroupsDivide, payloads: List<Any>) {
        title.text = data.title
        containerView.setTag(data)
        // The arrow animates from its current angle to 0 or -90 degrees, so a rebind with an
        // unchanged check leaves it still.
        if (data.check) {
            check.animate().rotation(0f)
        } else {
            check.animate().rotation(-90f)
        }

        addOnClickListener(containerView)
    }
}
