package com.renrorel.coterie.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * A topic waiting to be published, one per coterie (groupId). isUpload: 2 while it is being
 * uploaded, 0 while it waits; any other value lets a new topic be written. tags, fileList and vote
 * hold Gson JSON.
 */
@Entity(indices = [Index(value = ["groupId"], unique = true)])
class UploadTopic {
    @PrimaryKey(autoGenerate = true)
    var id: Int = 0
    var groupId: String = ""
    var topicId: String = ""
    var title: String = ""
    var content: String = ""
    var tags: String = ""
    var fileList: String = ""
    var vote: String = ""
    var partitionId: String = ""
    var type: String = ""
    @JvmField
    var isUpload: Int = 0
}
