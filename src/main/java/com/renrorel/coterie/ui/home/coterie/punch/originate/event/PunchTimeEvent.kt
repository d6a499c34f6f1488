package com.renrorel.coterie.ui.home.coterie.punch.originate.event

/**
 * The daily punch window (HH:mm); both empty when members may punch at any time.
 */
data class PunchTimeEvent(val start: String, val end: String)
