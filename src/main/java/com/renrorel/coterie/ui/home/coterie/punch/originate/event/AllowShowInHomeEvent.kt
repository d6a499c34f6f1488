package com.renrorel.coterie.ui.home.coterie.punch.originate.event

/**
 * Whether the punch notes show on the space's home.
 */
data class AllowShowInHomeEvent(val allowShowInHome: Boolean)
