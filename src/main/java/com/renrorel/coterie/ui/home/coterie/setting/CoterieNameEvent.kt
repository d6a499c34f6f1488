package com.renrorel.coterie.ui.home.coterie.setting

/**
 * The new name of a space or chat group.
 */
data class CoterieNameEvent(val name: String)
