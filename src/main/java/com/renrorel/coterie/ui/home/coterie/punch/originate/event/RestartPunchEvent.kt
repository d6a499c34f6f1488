package com.renrorel.coterie.ui.home.coterie.punch.originate.event

import com.renrorel.coterie.model.Topic

/**
 * A finished punch activity was started again; topic is its topic in the feed.
 */
data class RestartPunchEvent(val topic: Topic)
