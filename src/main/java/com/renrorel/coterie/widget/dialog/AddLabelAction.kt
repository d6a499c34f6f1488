/*
 * Inserts a label at the front of a topic's label list, then broadcasts the changed topic on the
 * default EventBus as a DIGESTED operation.
 */
package com.renrorel.coterie.widget.dialog

import com.renrorel.coterie.model.Label
import com.renrorel.coterie.model.Topic
import com.renrorel.coterie.ui.home.coterie.TopicOperation
import com.renrorel.coterie.ui.home.coterie.TopicOperationEvent
import org.greenrobot.eventbus.EventBus

class AddLabelAction(private val topic: Topic) : (Label) -> Unit {
    override fun invoke(it: Label) {
        // When labels is null the insert is skipped, but the event below is still posted.
        topic.labels?.add(0, it)
        EventBus.getDefault().post(TopicOperationEvent(topic, TopicOperation.DIGESTED))
    }
}
