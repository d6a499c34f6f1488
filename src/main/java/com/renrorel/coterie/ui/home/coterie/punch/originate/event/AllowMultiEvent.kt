package com.renrorel.coterie.ui.home.coterie.punch.originate.event

/**
 * Whether members may punch several times a day: "1" or "0".
 */
data class AllowMultiEvent(val allowMulti: String)
