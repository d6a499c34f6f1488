/*
 * Fills a recycler view from one AvatarAdd item: the maximum count, whether adding is allowed, the
 * avatar addresses, and a collapsed state that is the opposite of isExpanded.
 */
package com.renrorel.coterie.widget.card

import android.view.View
import com.renrorel.coterie.R
import com.werb.library.c_2
import kotlinx.android.synthetic.main.layout_recycler_view.*

@com.werb.library.link.LayoutID(R.layout.layout_recycler_view)
class AvatarAddHolder(containerView: View) : c_2<AvatarAdd>(containerView) {
    override fun a(data: AvatarAdd, payloads: List<Any>) {
        recyclerView.setMax(data.max)
        recyclerView.setCanAdd(data.canAdd)
        recyclerView.setAvatars(data.avatars)
        recyclerView.setCollapsed(data.isExpanded.not())
        recyclerView.setAvatars(data.users.map { it.avatar.url })
    }
}
