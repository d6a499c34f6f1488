package com.renrorel.coterie.ui.home.coterie.punch.originate.event

/**
 * The theme of a punch day (subjectDate, yyyy-MM-dd) of the space identifier was saved.
 */
data class PunchSubjectUpdateEvent(val identifier: String, val subjectDate: String)
