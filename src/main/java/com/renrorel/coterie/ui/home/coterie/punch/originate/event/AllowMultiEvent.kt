package com.renrorel.coterie.ui.home.coterie.punch.originate.event

/**
 * Whether members may punch several times a day.
 */
data class AllowMultiEvent(val allowMulti: Boolean)
