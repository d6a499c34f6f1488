package com.renrorel.coterie.db.notification

import androidx.room.Entity

/**
 * A coterie's (identifier) stored notifications for one user.
 */
@Entity(primaryKeys = ["userId", "identifier"])
class UvwNotification {
    var userId: String = ""
    var identifier: String = ""
}
