// Stand-in for the NetEase NIM SDK (not served): message models and the query direction.
package com.netease.nimlib.sdk.msg.model

import com.netease.nimlib.sdk.msg.attachment.MsgAttachment
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum

enum class QueryDirectionEnum { QUERY_OLD, QUERY_NEW }

class CustomMessageConfig {
    var enableHistory = true
    var enableRoaming = true
    var enablePush = true
    var enablePushNick = true
    var enableUnreadCount = true
}

/** A conversation as the recent list shows it: its last message and unread count. */
class RecentContact internal constructor(
    val contactId: String,
    val sessionType: SessionTypeEnum,
    var recentMessageId: String,
    var msgType: MsgTypeEnum,
    var content: String?,
    var attachment: MsgAttachment?,
    var time: Long,
    var unreadCount: Int,
    var extension: MutableMap<String, Any>? = null
)

/** A pass-through notification from the server or another account. */
class CustomNotification(
    val sessionId: String?,
    val sessionType: SessionTypeEnum?,
    val fromAccount: String?,
    val content: String?,
    val time: Long = System.currentTimeMillis()
)

/** Tells that [message] was recalled by [revokeAccount]. */
class RevokeMsgNotification(val message: IMMessage, val revokeAccount: String?)
