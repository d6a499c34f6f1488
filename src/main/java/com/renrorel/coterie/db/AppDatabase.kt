/*
 * Opens the Room database file app.db, which holds the ImDraft table, and hands out its AppDao.
 */
package com.renrorel.coterie.db

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.renrorel.coterie.MyApp

/**
 * The signed-in user's own data; AccountStore wipes it at logout.
 */
@Database(entities = [ImDraft::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {

    abstract fun appDao(): AppDao

    companion object {
        /**
         * The lazy block builds the database once, on first access, and every caller shares that
         * instance after that.
         */
        val instance: AppDatabase by lazy {
            Room.databaseBuilder(MyApp.instance, AppDatabase::class.java, "app.db").build()
        }
    }
}
