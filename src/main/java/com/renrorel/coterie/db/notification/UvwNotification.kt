package com.renrorel.coterie.db.notification

import androidx.room.Entity

/**
 * A coterie's (identifier) stored notifications for one user: the rows of queryFirstList and the
 * interactions, kept as JSON (AMNotification list and AMNotification).
 */
@Entity(primaryKeys = ["userId", "identifier"])
class UvwNotification {
    var userId: String = ""
    var identifier: String = ""
    var notifications: String = ""
    var interact: String = ""
}
