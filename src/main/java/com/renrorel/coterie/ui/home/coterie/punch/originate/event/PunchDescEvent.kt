package com.renrorel.coterie.ui.home.coterie.punch.originate.event

/**
 * The new description of a punch activity.
 */
data class PunchDescEvent(val desc: String)
