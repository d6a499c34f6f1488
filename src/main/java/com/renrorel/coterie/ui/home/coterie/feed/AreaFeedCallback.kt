package com.renrorel.coterie.ui.home.coterie.feed

import android.view.View
import com.renrorel.coterie.model.Partition
import com.renrorel.coterie.ui.home.coterie.area.feed.AreaFeedActivity
import com.werb.library.action.MoreClickListener

/** A tap on an area row of the space feed opens that area's feed. */
class AreaFeedCallback(private val fragment: CoterieFragment) : MoreClickListener() {
    override fun onItemClick(view: View, position: Int) {
        val area = fragment.adapter.a().getOrNull(position) as? Partition ?: return
        AreaFeedActivity.start(fragment.requireActivity(), fragment.identifier, area)
    }
}
