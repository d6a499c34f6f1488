package com.renrorel.coterie.ui.home.coterie.setting

/**
 * The space of identifier became a paid one.
 */
data class ChangeToPayCoterieEvent(val identifier: String)
