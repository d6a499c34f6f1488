/*
 * Opens app_cache.db, one Room database for cached home lists, IM users and IM messages, and hands
 * out a DAO for each of the three tables. The file is built on the first getInstance call and
 * shared after that.
 */
package com.renrorel.coterie.db.cache

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.db.cache.home.HomeDataCache
import com.renrorel.coterie.db.cache.home.HomeDataDao
import com.renrorel.coterie.db.cache.im.ImMsgCache
import com.renrorel.coterie.db.cache.im.ImMsgDao
import com.renrorel.coterie.db.cache.im.ImUserCache
import com.renrorel.coterie.db.cache.im.ImUserDao

@Database(entities = [HomeDataCache::class, ImUserCache::class, ImMsgCache::class], version = 1, exportSchema = false)
abstract class AppCacheDatabase : RoomDatabase() {

    abstract fun homeDataDao(): HomeDataDao

    abstract fun imUserDao(): ImUserDao

    abstract fun imMsgDao(): ImMsgDao

    companion object {
        /**
         * lazy builds it once, from MyApp.instance, no matter how many threads ask first.
         */
        private val database by lazy {
            Room.databaseBuilder(MyApp.instance, AppCacheDatabase::class.java, "app_cache.db").build()
        }

        fun getInstance(): AppCacheDatabase = database
    }
}
