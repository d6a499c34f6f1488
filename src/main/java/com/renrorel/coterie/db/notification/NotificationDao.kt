/*
 * Room access to UvwNotification rows, keyed by the pair of userId and identifier: find one row,
 * list a user's rows, insert a row or update one.
 */
package com.renrorel.coterie.db.notification

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface NotificationDao {

    /**
     * Null when the pair has no row yet. Such a row must be inserted, because update only touches
     * rows that exist.
     */
    @Query("SELECT * FROM UvwNotification WHERE userId = :userId AND identifier = :identifier")
    fun findNotification(userId: String, identifier: String): UvwNotification?

    @Query("SELECT * FROM UvwNotification WHERE userId = :userId")
    fun listNotifications(userId: String): List<UvwNotification>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(notification: UvwNotification)

    /**
     * Matches on both userId and identifier and changes nothing when that row is missing.
     */
    @Update
    fun update(notification: UvwNotification)
}
