package com.renrorel.coterie.db.cache.feed

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.Gson
import com.renrorel.coterie.api.response.CoterieDetailResponse

/**
 * A coterie's detail, kept as the Gson JSON of its CoterieDetailResponse.
 */
@Entity
class FeedsCoterieCache {
    @PrimaryKey
    var identifier: String = ""
    var json: String = ""

    val response: CoterieDetailResponse?
        get() = Gson().fromJson(json, CoterieDetailResponse::class.java)
}
