/*
 * A Room database over the DraftTopic, UploadTopic and DraftNote tables, reached through
 * topicEditorDao. One shared instance is built on first use.
 */
package com.renrorel.coterie.ui.editor

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.db.DraftNote
import com.renrorel.coterie.db.DraftTopic
import com.renrorel.coterie.db.TopicEditorDao
import com.renrorel.coterie.db.UploadTopic

@Database(entities = [DraftTopic::class, UploadTopic::class, DraftNote::class], version = 1, exportSchema = false)
abstract class TopicEditorDatabase : RoomDatabase() {

    abstract fun topicEditorDao(): TopicEditorDao

    companion object {
        /**
         * The lazy block builds the database once, on the first getInstance call, from the
         * application instance, and every caller shares it.
         */
        private val database by lazy {
            Room.databaseBuilder(MyApp.instance, TopicEditorDatabase::class.java, "topic_editor.db").build()
        }

        fun getInstance(): TopicEditorDatabase = database
    }
}
