package com.renrorel.coterie.ui.home.coterie.punch.originate.event

/**
 * Late punches: allowFill "1"/"0"; fillType "Week_N", "Month_N" (N times) or "-1" (no limit).
 */
data class FillTypeEvent(val allowFill: String, val fillType: String)
