/*
 * Holds notification.db, which has the UvwNotification table, and hands out its NotificationDao.
 */
package com.renrorel.coterie.db.notification

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.renrorel.coterie.MyApp

@Database(entities = [UvwNotification::class], version = 1, exportSchema = false)
abstract class UvwNotificationDatabase : RoomDatabase() {

    abstract fun notificationDao(): NotificationDao

    companion object {
        /**
         * Built on the first getInstance call from MyApp.instance and shared after that. This
         * builder does not allow main-thread queries, so Room rejects any made there.
         */
        private val database by lazy {
            Room.databaseBuilder(MyApp.instance, UvwNotificationDatabase::class.java, "notification.db").build()
        }

        fun getInstance(): UvwNotificationDatabase = database
    }
}
