package com.renrorel.coterie.im.presentation.model

import androidx.annotation.Keep
import java.io.Serializable

/**
 * One conversation of the chat list: a group chat of a space, or a one-to-one chat (C2C, with the
 * other party in c2). id is the NIM team id; type is a NimTeamExt.TeamType value.
 */
@Keep
class ViewConversation : Serializable {
    var id = ""
    var type = NimTeamExt.TeamType.GROUP.get()
    var identifier = ""
    var cName: String? = null
    var avatar = ""
    // the colour of the ring around the group avatar; 0 draws none
    var avatarRound = 0
    var chat_type = ""
    var im_c2c_group_id = ""
    var c2 = ChatMember()
    var isMute = false
    /** When the chat was pinned to the top of the list; 0 for a chat not pinned. */
    var top = 0L
    var isMyTeam = true
    var createTime = 0L

    // The list row: last message, its time, unread count and draft
    var content = ""
    var timestamp = 0L
    var time = ""
    var unreadCount = 0
    var draft: String? = null
    @Transient
    var lastMessage: NimMessage? = null

    override fun equals(other: Any?) = other is ViewConversation && other.id == id

    override fun hashCode() = id.hashCode()
}
