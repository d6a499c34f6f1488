package com.renrorel.coterie.ui.home.coterie.punch.originate.event

/**
 * Which punch notes go to the topics: "0" none, "1" all, "2" those the member chooses.
 */
data class AutoTopicEvent(val autoTopic: String)
