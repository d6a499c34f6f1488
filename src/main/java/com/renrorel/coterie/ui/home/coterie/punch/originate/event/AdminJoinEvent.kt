package com.renrorel.coterie.ui.home.coterie.punch.originate.event

/**
 * Whether the admins take part in the punch rank: "1" join, "0" not.
 */
data class AdminJoinEvent(val ownerJoin: String)
