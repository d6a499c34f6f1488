package com.renrorel.coterie.ui.home.coterie.punch.originate.event

/**
 * The title typed for a punch activity.
 */
data class TitleTextEvent(val title: String)
