package com.renrorel.coterie.ui.home.coterie.setting

/**
 * The allow switch of a setting row was turned.
 */
data class AllowSettingEvent(val check: Boolean)
