package com.renrorel.coterie.ui.common

/** Posted on the EventBus after a topic was deleted from a profile list. */
class TopicDeletedEvent
