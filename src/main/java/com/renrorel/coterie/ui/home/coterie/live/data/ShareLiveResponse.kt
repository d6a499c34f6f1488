package com.renrorel.coterie.ui.home.coterie.live.data

/** What a live is shared with: its page, poster and thumbnail. */
class ShareLiveResponse(
    val title: String = "",
    var url: String = "",
    val description: String = "",
    val posterUrl: String = "",
    val thumbnailUrl: String = ""
)
