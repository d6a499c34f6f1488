/*
 * Room DAO whose one query deletes every ImDraft row, leaving the table empty.
 */
package com.renrorel.coterie.db

import androidx.room.Dao
import androidx.room.Query

@Dao
interface AppDao {

    @Query("DELETE FROM ImDraft")
    fun deleteAll()
}
