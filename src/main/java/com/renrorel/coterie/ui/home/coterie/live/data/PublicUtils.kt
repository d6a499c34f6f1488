package com.renrorel.coterie.ui.home.coterie.live.data

object PublicUtils {
    /** A card the admins hid from the members' list. */
    fun isHidden(item: Public): Boolean = item.isHidden
}

/** The replay cover shows on an ended live whose replay is still being made. */
fun Public.isReplayCoverVisible(): Boolean = replayStatus == 2 && status == 3
