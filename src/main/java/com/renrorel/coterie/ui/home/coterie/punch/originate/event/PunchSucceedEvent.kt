package com.renrorel.coterie.ui.home.coterie.punch.originate.event

import com.renrorel.coterie.model.Topic

/**
 * A member punched in the space identifier; topic is the punch note.
 */
data class PunchSucceedEvent(val identifier: String, val topic: Topic)
