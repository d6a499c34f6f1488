package com.renrorel.coterie.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The unsent text of a chat, one per conversation. It is the payload of
 * ChatListEvent.UpdateDraftMessage and is wiped with AppDatabase at logout.
 */
@Entity
class ImDraft {
    @PrimaryKey
    var sessionId: String = ""
    var identifier: String = ""
    var content: String = ""
}
