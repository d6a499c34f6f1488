/*
 * Pairs a mutable Topic with the coterie identifier it belongs to. isMine looks up that coterie in
 * CoterieStore and asks the topic whether it belongs to the current member. Equality, hashCode and
 * toString use only topic and identifier, never isPreview.
 */
package com.renrorel.coterie.widget.card

import com.renrorel.coterie.model.Topic
import com.renrorel.coterie.CoterieStore
import java.io.Serializable

class TopicVote(var topic: Topic,
                val identifier: String): Serializable {
    var isPreview = false

    fun isMine(): Boolean {
        val response = CoterieStore.getCoterie(identifier)
        // A missing coterie or member passes null to isMyTopic.
        return topic.isMyTopic(response?.me?.id)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TopicVote) return false
        if (topic != other.topic) return false
        if (identifier != other.identifier) return false

        return true
    }

    override fun hashCode(): Int {
        var result = topic.hashCode()
        result = 31 * result + identifier.hashCode()
        return result
    }

    override fun toString(): String {
        return "TopicVote(topic=$topic, identifier=$identifier)"
    }

}
