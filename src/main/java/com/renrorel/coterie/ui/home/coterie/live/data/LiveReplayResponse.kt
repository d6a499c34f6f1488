package com.renrorel.coterie.ui.home.coterie.live.data

/** The recording of an ended live. */
class LiveReplayResponse(val title: String = "", val url: String = "", val cover: String = "", val orientation: Int = 0)
