package com.renrorel.coterie.ui.home.coterie

import com.renrorel.coterie.model.Notices
import com.renrorel.coterie.model.Topic

/**
 * progress and text are mutable, start at 0 and an empty string, and can change after the event is
 * built.
 */
class TopicOperationEvent(val topic: Topic, val operation: TopicOperation, private val notices: Notices? = null, val outcome: Int = 0) {
    var progress: Int = 0
    var text: String = ""

    /** The space of the topic, which receivers compare with their own. */
    val identifier: String? get() = topic.space?.identifier
}
