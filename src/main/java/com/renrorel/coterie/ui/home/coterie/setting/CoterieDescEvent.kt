package com.renrorel.coterie.ui.home.coterie.setting

/**
 * The new description of a chat group.
 */
data class CoterieDescEvent(val desc: String)
