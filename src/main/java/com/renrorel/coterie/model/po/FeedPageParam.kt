package com.renrorel.coterie.model.po

import java.io.Serializable

/** What a feed page shows: space, tab, label, sort order, area. */
class FeedPageParam(
    val identifier: String,
    val preview: String? = null,
    var tabPos: Int = 0,
    sortPattern: String? = null
) : Serializable {
    var sortKey: String? = sortPattern
    var labelPos: Int = 0
    var partitionId: String? = null
    var hasViewPermission: Boolean = true
}
