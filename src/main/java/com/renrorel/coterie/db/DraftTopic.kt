package com.renrorel.coterie.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * A coterie's topic draft. One row per coterie: saving a draft for a groupId replaces the one
 * before it. tags, attachments and vote hold Gson JSON.
 */
@Entity(indices = [Index(value = ["groupId"], unique = true)])
class DraftTopic {
    @PrimaryKey(autoGenerate = true)
    var id: Int = 0
    var groupId: String = ""
    var topicId: String = ""
    var title: String = ""
    var content: String = ""
    var tags: String = ""
    var attachments: String = ""
    var vote: String = ""
    var partitionId: String = ""
    var type: String = ""
}
