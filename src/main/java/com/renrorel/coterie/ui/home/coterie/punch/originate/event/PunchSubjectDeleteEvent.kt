package com.renrorel.coterie.ui.home.coterie.punch.originate.event

/**
 * A daily subject of the punch in the space identifier was deleted.
 */
data class PunchSubjectDeleteEvent(val identifier: String)
