/*
 * Room access to FeedsCoterieCache rows, one per identifier: read one, insert or replace one, or
 * clear them all.
 */
package com.renrorel.coterie.db.cache.feed

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface CoterieCacheDao {

    /**
     * Null when no row has this identifier; decoding the JSON is left to
     * FeedsCoterieCache.response.
     */
    @Query("SELECT * FROM FeedsCoterieCache WHERE identifier = :identifier")
    fun getCoterieCache(identifier: String): FeedsCoterieCache?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(cache: FeedsCoterieCache)

    @Query("DELETE FROM FeedsCoterieCache")
    fun deleteAll()
}
