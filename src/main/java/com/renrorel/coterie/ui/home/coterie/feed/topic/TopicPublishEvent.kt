package com.renrorel.coterie.ui.home.coterie.feed.topic

import com.renrorel.coterie.model.Topic

/** A topic published (or its upload finished) in the space identifier; the feed pages put it in place. */
class TopicPublishEvent(val identifier: String, val topic: Topic)
