package com.renrorel.coterie.ui.home.coterie.punch.originate.event

/**
 * A punch note was posted in the space identifier; data is what the server answered.
 */
data class SpaceActivityEvent(val identifier: String, val data: Any?)
