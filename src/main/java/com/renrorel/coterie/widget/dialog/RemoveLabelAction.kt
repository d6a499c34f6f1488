/*
 * Removes the given label from a topic by id and broadcasts the changed topic on the default
 * EventBus as a DIGESTED operation.
 */
package com.renrorel.coterie.widget.dialog

import com.renrorel.coterie.model.Label
import com.renrorel.coterie.model.Topic
import com.renrorel.coterie.ui.home.coterie.TopicOperation
import com.renrorel.coterie.ui.home.coterie.TopicOperationEvent
import org.greenrobot.eventbus.EventBus

class RemoveLabelAction(private val topic: Topic) : (Label) -> Unit {
    override fun invoke(label: Label) {
        // filter builds a new list that replaces the old one. Matching is by id, so every entry
        // sharing that id is dropped.
        topic.labels = topic.labels?.filter { it.id != label.id } as MutableList<Label>
        EventBus.getDefault().post(TopicOperationEvent(topic, TopicOperation.DIGESTED))
    }
}
