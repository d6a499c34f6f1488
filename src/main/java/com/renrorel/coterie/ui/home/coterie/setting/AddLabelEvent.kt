package com.renrorel.coterie.ui.home.coterie.setting

/**
 * A label typed in to be added.
 */
data class AddLabelEvent(val name: String)
