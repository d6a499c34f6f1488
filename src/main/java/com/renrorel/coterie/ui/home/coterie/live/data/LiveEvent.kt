package com.renrorel.coterie.ui.home.coterie.live.data

/**
 * Posted when a screen starts playing (live, replay or video), so other players stop: owner is the
 * screen that posts it, isShowing whether its float window shows, type the kind of player.
 */
class LiveEvent(val owner: String, val isShowing: Boolean = true, val type: String = "live")
