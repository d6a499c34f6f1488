package com.renrorel.coterie.ui.home.coterie.setting

/**
 * The space's theme colour changed; tabs take it.
 */
data class UpdateTabColorEvent(val color: Int)
