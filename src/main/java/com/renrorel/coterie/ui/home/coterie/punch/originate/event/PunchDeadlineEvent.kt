package com.renrorel.coterie.ui.home.coterie.punch.originate.event

/**
 * The last day of a punch activity (yyyy-MM-dd); empty when it never ends.
 */
data class PunchDeadlineEvent(val deadline: String)
