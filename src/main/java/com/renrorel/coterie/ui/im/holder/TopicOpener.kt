/*
 * Opens a shared topic once coterie detail has loaded. An expired membership sends the user to the
 * space home with isExpired set and stops there. Otherwise an IMTopic chooses the detail screen by
 * its topic type, and a bare topicId opens the plain detail. Each activity is taken from the
 * listener's holder.
 */
package com.renrorel.coterie.ui.im.holder

import com.renrorel.coterie.ui.im.holder.ShareTopicHolder.JoinChatClickListener
import android.app.Activity
import com.renrorel.coterie.NewHomeActivity
import com.renrorel.coterie.api.response.CoterieDetailResponse
import com.renrorel.coterie.im.presentation.model.IMTopic
import com.renrorel.coterie.model.TopicType
import com.renrorel.coterie.ui.home.coterie.detail.CoterieDetailActivity

internal class TopicOpener(
    private val joinChatClickListener: JoinChatClickListener,
    private val topic: IMTopic?,
    private val identifier: String,
    private val topicId: String?
) : (CoterieDetailResponse) -> Unit {
    override fun invoke(coterieDetail: CoterieDetailResponse) {
        openTopic(coterieDetail)
    }

    fun openTopic(coterieDetail: CoterieDetailResponse) {
        // An expired membership leads to the space home instead of the topic
        coterieDetail.me?.let { mem ->
            if (mem.expired) {
                // Unlike the later casts, this cast is non-null, so a null context throws here.
                val activity = ShareTopicHolder.getContext(joinChatClickListener.holder) as Activity
                // A null space starts nothing, yet the return below still runs, so no topic opens
                // either.
                coterieDetail.space?.let { space ->
                    NewHomeActivity.start(activity, space, isExpired = true)
                }
                return
            }
        }
        // topic takes priority. topicId is used only when topic is null, and when both are null
        // nothing opens.
        if (topic != null) {
            val topicType = topic.topic_type
            val activity = ShareTopicHolder.getContext(joinChatClickListener.holder) as Activity?
            if (topicType == TopicType.TOPIC.type) {
                CoterieDetailActivity.start(activity, identifier, topic.id, from = "from_space_out")
            } else if (topicType == TopicType.CHECK_IN_NOTE.type) {
                // Check-in notes open the same detail screen with showNote set.
                CoterieDetailActivity.start(activity, identifier, topic.id, showNote = true, from = "from_space_out")
            } else if (topicType != TopicType.ACTIVITY.type) {
                CoterieDetailActivity.start(activity, identifier, topic.id, from = "from_space_out")
            }
        } else if (topicId != null) {
            val activity = ShareTopicHolder.getContext(joinChatClickListener.holder) as Activity?
            CoterieDetailActivity.start(activity, identifier, topicId, from = "from_space_out")
        }
    }
}
