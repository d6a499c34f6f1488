package com.renrorel.coterie.ui.home.coterie.live.data

/**
 * Whether a space shows its live entry, and how many lives are on now; whether admins and members
 * may start a live, and the public live on now.
 */
class LiveEntryResponse(val visible: Boolean = false, val liveCount: Int = 0,
                        val adminLiveEnabled: Boolean = false, val memberLiveEnabled: Boolean = false,
                        val publicLive: Public? = null) {
    val showEntry: Boolean get() = visible
    val live: Public? get() = publicLive
}
