package com.renrorel.coterie.ui.home.coterie.feed

import android.view.View
import com.renrorel.coterie.model.Partition
import com.renrorel.coterie.ui.home.coterie.area.feed.AreaFeedActivity
import com.werb.library.a.a_2

/** A tap on an area row of the space feed opens that area's feed. */
class AreaFeedCallback(private val fragment: CoterieFragment) : a_2() {
    override fun a(view: View, position: Int) {
        val area = fragment.adapter.a().getOrNull(position) as? Partition ?: return
        AreaFeedActivity.start(fragment.requireActivity(), fragment.identifier, area)
    }
}
