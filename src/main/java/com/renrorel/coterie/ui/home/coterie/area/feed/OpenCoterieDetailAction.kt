/*
 * No-argument callback that opens CoterieDetailActivity for one topic. It reads the coterie id
 * from the activity when invoked, not when constructed.
 */
package com.renrorel.coterie.ui.home.coterie.area.feed

import com.renrorel.coterie.model.Topic
import com.renrorel.coterie.ui.home.coterie.detail.CoterieDetailActivity

class OpenCoterieDetailAction(private val topic: Topic, private val activity: AreaFeedActivity) : () -> Unit {
    override fun invoke() {
        CoterieDetailActivity.launch(activity, activity.coterieId, topic.id)
    }
}
