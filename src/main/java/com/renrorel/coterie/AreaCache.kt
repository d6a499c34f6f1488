package com.renrorel.coterie

import com.renrorel.coterie.api.response.AreaDetail
import java.util.concurrent.ConcurrentHashMap

/**
 * The details of the areas (partitions) loaded in this process, by area id: the area, the user's
 * role in it, its admins and pinned labels.
 */
object AreaCache {

    private val details = ConcurrentHashMap<String, AreaDetail>()

    fun getArea(partitionId: String): AreaDetail? = details[partitionId]

    /** Callers pass the space or the area id; a detail is kept under its own area id when it has one. */
    fun save(key: String, detail: AreaDetail) {
        details[detail.partition?.id?.takeIf { it.isNotEmpty() } ?: key] = detail
    }
}
