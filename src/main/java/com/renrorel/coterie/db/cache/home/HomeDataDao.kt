/*
 * Room access to HomeDataCache, one row per uid: store a user's cached list and look it up.
 */
package com.renrorel.coterie.db.cache.home

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface HomeDataDao {

    /**
     * Replaces any earlier row for the same uid.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(cache: HomeDataCache)

    /**
     * Null when nothing is cached for this uid.
     */
    @Query("SELECT * FROM HomeDataCache WHERE uid = :uid")
    fun find(uid: String): HomeDataCache?
}
