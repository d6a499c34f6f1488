package com.renrorel.coterie.db.cache.home

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The first page of a user's space list, as Gson JSON, kept per user id.
 */
@Entity
class HomeDataCache {
    @PrimaryKey
    var uid: String = ""
    var data: String = ""
}
