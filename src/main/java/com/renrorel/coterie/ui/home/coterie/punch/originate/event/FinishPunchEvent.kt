package com.renrorel.coterie.ui.home.coterie.punch.originate.event

import com.renrorel.coterie.model.Topic

/**
 * The punch activity of the space identifier ended; topic is the topic given out at its end, if any.
 */
data class FinishPunchEvent(val identifier: String, val topic: Topic? = null)
