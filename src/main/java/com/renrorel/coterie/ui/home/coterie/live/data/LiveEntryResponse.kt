package com.renrorel.coterie.ui.home.coterie.live.data

/** Whether a space shows its live entry, and how many lives are on now. */
class LiveEntryResponse(val visible: Boolean = false, val liveCount: Int = 0)
