package com.renrorel.coterie.ui.im.event

import androidx.annotation.Keep
import java.io.Serializable

/** A rule a member must meet to join a group chat (e.g. a level of at least valueLimit). */
@Keep
data class Condition(
    var conditionCode: String = "",
    var conditionType: Int = 0,
    var conditName: String = "",
    var valueLimit: Int = 0,
    var disabled: Boolean = false,
    var check: Boolean = false,
    var groupNum: Int = 0
) : Serializable

/** The join rules the server offers (`GET v4/group_chat/conditions`). */
@Keep
class Conditions(var conditions: List<Condition> = emptyList())

/** Creates or edits a group chat (`POST v4/group_chat/save_chat`); only the fields set are sent. */
@Keep
class SaveChat(
    var isAuthNeeded: Int? = null,
    var avatar: String? = null,
    var chatId: String? = null,
    var groupName: String? = null,
    var canHide: Int? = null,
    var joinable: Int? = null,
    var conditions: List<Condition>? = null,
    var chatName: String? = null,
    var notice: String? = null,
    var limitNum: Int? = null,
    var isPrivate: Int? = null,
    var joinChatMembers: List<String>? = null,
    var tid: String? = null,
    var intro: String? = null
)

/** The id of a saved chat. */
@Keep
class ChatID(var chatId: String = "") {
    override fun toString() = chatId
}

/** Whether a new chat's team is ready (`POST v4/group_chat/completion_status`): 0 not yet, else its message is the team id. */
@Keep
class CompletionStatus(private var status: Int = 0, private var message: String? = null, var tid: String? = null) {
    fun status() = status

    fun message() = message
}

/**
 * Joins a chat, or names the chat to read (`join_chat`, `select_one_chat`); with the members, the
 * invitation of a chat (`invite_member`).
 */
@Keep
class JoinChat(
    var message: String? = "",
    var chatId: String = "",
    var identifier: String = "",
    var tid: String? = null,
    var groupName: String? = null,
    var chatName: String? = null,
    var joinChatMembers: List<String>? = null
) {
    fun memberIds() = joinChatMembers
}

/** One chat of a space as the lists show it. */
@Keep
class ChatInfoVo(
    var id: String = "",
    var tid: String = "",
    var identifier: String = "",
    var name: String? = null,
    var avatar: String? = null,
    var desc: String? = null,
    /** 1 a private chat, 2 a VIP chat. */
    var type: Int = 0,
    var memberCount: Int = 0,
    /** 0 joined, 1 full, 2 to apply, 3 to join. */
    var joinStatus: Int = 0,
    var joinConditions: List<Condition> = emptyList(),
    var inviteCode: String? = null,
    var limitNum: Int = 0,
    var audit: Int = 0,
    var masterId: String? = null
) : Serializable

@Keep
class ChatInfoVos(var chats: List<ChatInfoVo> = emptyList())

/**
 * A chat with its settings and members, as its info screen shows it. showType tells a visitor's
 * way in (0 enter, 1 full, 2 apply, 3 join, with isCondition 0 when rules must be met).
 */
@Keep
class ChatInfo(
    var id: String = "",
    var tid: String = "",
    var identifier: String = "",
    var chatName: String = "",
    var avatar: String = "",
    var intro: String = "",
    var notice: String? = null,
    var chatType: Int = 0,
    var showType: Int = 0,
    var isCondition: Int = 0,
    var inviteCode: String? = null,
    var chatMemberNumber: Int = 0,
    var limitNum: Int = 0,
    var audit: Int = 0,
    var masterId: String? = null,
    var nickname: String = "",
    var conditions: List<Condition> = emptyList(),
    var members: List<com.renrorel.coterie.ui.login.UserInfo> = emptyList()
) : Serializable

/** An admin's answer to a request to join a chat (`apply_group_chat_verify`). */
@Keep
class ApplyGroupChatVerifyRequest(
    var identifier: String,
    var chat_assistant_id: String,
    var apply_status: Int
)
