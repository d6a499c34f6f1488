/*
 * Adds an extension on Topic that picks the permission a topic's type needs and asks
 * PermissionViewModel to authorize it. The callback is passed to requestAuthorization inside a
 * trailing lambda that calls it with this topic.
 */
package com.renrorel.coterie.widget.dialog

import com.renrorel.coterie.model.Permissions
import com.renrorel.coterie.model.Topic
import com.renrorel.coterie.model.TopicType
import com.renrorel.coterie.ui.home.coterie.feed.viewmodel.PermissionViewModel

/**
 * Topic types other than check-in note, topic or vote match no branch, so no authorization is
 * requested and hasPermissionDo is never called.
 */
fun Topic.checkEditPermission(permissionsViewModel: PermissionViewModel,
                              identifier: String,
                              hasPermissionDo: (topic: Topic) -> Unit) {
    val topic = this
    when {
        topic.type == TopicType.CHECK_IN_NOTE.type -> {
            //如果是打卡
            permissionsViewModel.requestAuthorization(identifier, topic.partition_id, Permissions.punch_card_participation.name){
                hasPermissionDo(topic)
            }
        }
        // Topics and votes share one permission, create_topic.
        topic.type == TopicType.TOPIC.type ||
                topic.type == TopicType.VOTE.type -> {
            //如果是话题或投票
            permissionsViewModel.requestAuthorization(identifier, topic.partition_id, Permissions.create_topic.name) {
                hasPermissionDo(topic)
            }
        }
    }
}
