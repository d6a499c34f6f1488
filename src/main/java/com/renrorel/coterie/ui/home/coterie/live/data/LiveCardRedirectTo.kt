package com.renrorel.coterie.ui.home.coterie.live.data

/** Where a live card leads: 1 create the room, 2 enter the live, 3 watch the replay. */
class LiveCardRedirectTo(val type: Int = 0)
