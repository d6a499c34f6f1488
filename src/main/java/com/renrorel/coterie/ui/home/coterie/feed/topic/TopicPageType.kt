package com.renrorel.coterie.ui.home.coterie.feed.topic

/** What a TopicsFragment lists: the space's feed, or its notice (pinned) topics. */
enum class TopicPageType {
    FEED,
    NOTICES_TOPIC
}
