/*
 * Room access to three editor tables: UploadTopic and DraftTopic keyed by groupId, and DraftNote
 * keyed by activityId. With REPLACE, an insert that clashes on the primary key or on the unique
 * index removes the old row first, so each groupId or activityId keeps at most one row.
 */
package com.renrorel.coterie.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import io.reactivex.Single

/**
 * The editor's drafts and pending uploads. A Single query with no row fails with
 * EmptyResultSetException.
 */
@Dao
interface TopicEditorDao {

    @Query("SELECT * FROM UploadTopic WHERE groupId = :groupId LIMIT 1")
    fun getUploadTopic(groupId: String): Single<UploadTopic>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertUploadTopic(uploadTopic: UploadTopic)

    @Query("DELETE FROM UploadTopic WHERE groupId = :groupId")
    fun deleteUploadTopic(groupId: String)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertDraftTopic(draftTopic: DraftTopic)

    @Query("SELECT * FROM DraftTopic WHERE groupId = :groupId LIMIT 1")
    fun findDraftTopic(groupId: String): Single<DraftTopic>

    @Query("DELETE FROM DraftTopic WHERE groupId = :groupId")
    fun deleteDraftTopic(groupId: String)

    @Query("SELECT * FROM DraftNote WHERE activityId = :activityId LIMIT 1")
    fun findDraftNote(activityId: String): Single<DraftNote>

    /**
     * Returns the row id. A note whose id is 0 gets a freshly generated id, and any earlier note
     * for the same activityId is removed.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertDraftNote(draftNote: DraftNote): Long

    /**
     * Matches by the primary key id alone, so a note whose id is 0 or not stored changes nothing.
     */
    @Update
    fun updateDraftNote(draftNote: DraftNote)

    /**
     * A null activityId never finds a row, since "= NULL" matches nothing in SQL; the Single then
     * fails as above.
     */
    @Query("SELECT id FROM DraftNote WHERE activityId = :activityId LIMIT 1")
    fun findDraftNoteId(activityId: String?): Single<Int>

    /**
     * A null activityId deletes nothing, for the same reason.
     */
    @Query("DELETE FROM DraftNote WHERE activityId = :activityId")
    fun deleteDraftNote(activityId: String?)
}
