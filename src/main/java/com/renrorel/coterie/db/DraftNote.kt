package com.renrorel.coterie.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * A check-in note draft, one per check-in activity (activityId). tags and attachments hold Gson
 * JSON.
 */
@Entity(indices = [Index(value = ["activityId"], unique = true)])
class DraftNote {
    @PrimaryKey(autoGenerate = true)
    var id: Int = 0
    var groupId: String = ""
    var activityId: String? = null
    var subjectId: String? = null
    var punchDate: String = ""
    var cardType: String? = null
    var partitionId: String = ""
    var content: String = ""
    var tags: String = ""
    var attachments: String = ""
}
