package com.renrorel.coterie.ui.home.coterie.setting

/**
 * The must-choose-an-area switch for posts was turned.
 */
data class PostMustSeleteEvent(val check: Boolean)
