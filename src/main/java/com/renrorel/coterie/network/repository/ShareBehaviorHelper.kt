/*
 * Records a share behavior for a user and, when a topic is given and the type is not 8, bumps its
 * share count and posts an event on the default EventBus. Invalid input returns silently before
 * any request.
 */
package com.renrorel.coterie.network.repository

import com.renrorel.coterie.model.BehaviorAnalysisBody
import com.renrorel.coterie.model.Topic
import com.renrorel.coterie.ui.home.coterie.TopicOperation
import com.renrorel.coterie.ui.home.coterie.TopicOperationEvent
import com.renrorel.coterie.utils.LogUtils.log as log
import org.greenrobot.eventbus.EventBus

fun shareBehavior(identifier: String, type: Int,
                  topic: Topic? = null,
                  operationType: String = "0"){
    log("shareBehavior identifier = $identifier type = $type topicId = ${topic?.id ?: ""} operationType = $operationType")
    if (identifier.isEmpty()) return

    // Types below 10 require a topic id
    if (type < 10 && topic?.id.isNullOrEmpty()) return
    // Fire-and-forget: the Disposable is dropped. E.g. type 12 with no topic sends "12", a fixed
    // 2, and an empty topic id.
    BehaviorRepository().postBehavior(
        BehaviorAnalysisBody(type.toString(), 2, identifier,
            operationType, topic?.id ?: "")
    )
    // Type 8 still posts the report. The count changes on the caller's own Topic object.
    if (topic != null && type != 8) {
        topic.shareCount ++
        EventBus.getDefault().post(TopicOperationEvent(topic, TopicOperation.SHARE))
    }
}

/** The callers that name the helper object reach the same report. */
object ShareBehaviorHelper {
    /**
     * The qualified name is needed because, inside this object, an unqualified shareBehavior would
     * resolve to this member and recurse.
     */
    fun shareBehavior(identifier: String, type: Int, topic: Topic? = null, operationType: String = "0") =
        com.renrorel.coterie.network.repository.shareBehavior(identifier, type, topic, operationType)
}
