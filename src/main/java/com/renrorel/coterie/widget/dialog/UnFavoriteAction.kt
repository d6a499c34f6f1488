/*
 * Clears a topic's favorited flag, lowers its favorite count by one, shows a success toast and
 * broadcasts an UN_FAVORITE event carrying the constructor's string on the default EventBus.
 */
package com.renrorel.coterie.widget.dialog

import com.renrorel.coterie.R
import com.renrorel.coterie.extension.stringOf as getString
import com.renrorel.coterie.model.Topic
import com.renrorel.coterie.ui.home.coterie.TopicOperation
import com.renrorel.coterie.ui.home.coterie.TopicOperationEvent
import com.renrorel.coterie.utils.ToastUtils
import org.greenrobot.eventbus.EventBus

class UnFavoriteAction(private val it: String, val outer: MoreTopicDialog, private val topic: Topic) : () -> Unit {
    override fun invoke() {
        // The topic is changed before the post, so listeners read favorited as false and the new
        // count.
        topic.favorited = false
        topic.favoriteCount--
        ToastUtils.show(outer.context, getString(outer.context, R.string.un_favorite_succeed))
        EventBus.getDefault().post(TopicOperationEvent(topic, TopicOperation.UN_FAVORITE).apply {
            this.text = it
        })
    }
}
