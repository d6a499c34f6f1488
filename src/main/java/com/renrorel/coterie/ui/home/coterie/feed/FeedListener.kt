/*
 * Opens CoterieDetailActivity for the Topic at a tapped position of the given adapter, within the
 * fragment's space.
 */
package com.renrorel.coterie.ui.home.coterie.feed

import android.view.View
import com.renrorel.coterie.model.Topic
import com.renrorel.coterie.ui.home.coterie.detail.CoterieDetailActivity
import com.werb.library.action.MoreClickListener
import com.werb.library.MoreAdapter as FeedAdapter

/** A tap on a topic row of [adapter] opens the topic's detail. */
class FeedListener(private val adapter: FeedAdapter, private val fragment: CoterieFragment) : MoreClickListener() {
    override fun onItemClick(view: View, position: Int) {
        // A position with no entry, or a row that holds something other than a Topic, does
        // nothing.
        val topic = adapter.a().getOrNull(position) as? Topic ?: return
        CoterieDetailActivity.start(fragment.activity, fragment.identifier, topic.id)
    }
}
