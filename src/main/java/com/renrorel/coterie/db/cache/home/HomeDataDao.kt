package com.renrorel.coterie.db.cache.home

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy

@Dao
interface HomeDataDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(cache: HomeDataCache)
}
