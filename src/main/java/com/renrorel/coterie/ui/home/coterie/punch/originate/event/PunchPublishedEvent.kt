package com.renrorel.coterie.ui.home.coterie.punch.originate.event

import com.renrorel.coterie.model.Topic

/**
 * A punch note was published in the space identifier.
 */
data class PunchPublishedEvent(val identifier: String, val topic: Topic)
