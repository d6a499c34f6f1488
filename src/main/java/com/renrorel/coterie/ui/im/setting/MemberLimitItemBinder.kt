/*
 * Forwards (adapter, position) calls to bindItem, which has an empty body, so invoking this object
 * has no effect.
 */
package com.renrorel.coterie.ui.im.setting

import com.werb.library.MoreAdapter

object MemberLimitItemBinder : Function2<MoreAdapter, Int, Unit> {

    override fun invoke(adapter: MoreAdapter, itemPosition: Int) {
        bindItem(adapter, itemPosition)
    }

    private fun bindItem(
        adapter: MoreAdapter,
        position: Int
    ) {
    }
}
