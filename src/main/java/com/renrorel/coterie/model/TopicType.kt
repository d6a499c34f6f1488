/*
 * Maps each Topic.type string to a kind; Topic.topicCardType compares CHECK_IN_NOTE.type.
 */
package com.renrorel.coterie.model

/** Topic.type values. */
enum class TopicType(val type: String) {
    TOPIC("topic"),
    VOTE("vote"),
    CHECK_IN_NOTE("check_in_note"),
    ACTIVITY("activity")
}
