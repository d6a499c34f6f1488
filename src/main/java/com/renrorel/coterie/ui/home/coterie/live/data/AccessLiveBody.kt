package com.renrorel.coterie.ui.home.coterie.live.data

/** The member asking for a live room, and the room. */
data class AccessLiveBody(val memberId: String, val liveId: String)
