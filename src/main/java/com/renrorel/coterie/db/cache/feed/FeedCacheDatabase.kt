/*
 * Holds feed_cache.db, where FeedCache writes coterie details as JSON, and hands out its
 * CoterieCacheDao.
 */
package com.renrorel.coterie.db.cache.feed

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.renrorel.coterie.MyApp

@Database(entities = [FeedsCoterieCache::class], version = 1, exportSchema = false)
abstract class FeedCacheDatabase : RoomDatabase() {

    abstract fun coterieCacheDao(): CoterieCacheDao

    companion object {
        /**
         * Built once on the first getInstance call and then shared. Room refuses queries on the
         * main thread by default, which is why FeedCache writes on Dispatchers.IO.
         */
        private val database by lazy {
            Room.databaseBuilder(MyApp.instance, FeedCacheDatabase::class.java, "feed_cache.db").build()
        }

        fun getInstance(): FeedCacheDatabase = database
    }
}
