package com.renrorel.coterie.im.presentation.model

import androidx.annotation.Keep
import com.netease.nimlib.sdk.msg.model.IMMessage

/**
 * A row of the chat list: who sent what, when, and its send and read state.
 */
@Keep
open class BaseViewMessage {
    var msgId = ""
    var sessionId = ""
    var sessionType: String? = null
    var userId = ""
    var identifier = ""
    var spaceName = ""
    var face = ""
    var time = ""
    var timestamp = 0L
    var self = false
    var readcount = 0
    var success = NimMessage.Status.SendSucc
    var message: IMMessage? = null
    var user: ChatMember? = null
    @set:JvmName("setIsInChatView")
    var isInChatView = false
    var checkBoxVisible = false

    val isSelf: Boolean get() = self

    /** Field by field, the message and user shared with old. */
    open fun copy(old: BaseViewMessage) {
        msgId = old.msgId
        sessionId = old.sessionId
        sessionType = old.sessionType
        userId = old.userId
        identifier = old.identifier
        spaceName = old.spaceName
        face = old.face
        time = old.time
        timestamp = old.timestamp
        self = old.self
        readcount = old.readcount
        success = old.success
        message = old.message
        user = old.user
        isInChatView = old.isInChatView
        checkBoxVisible = old.checkBoxVisible
    }
}
