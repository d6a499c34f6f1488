package com.renrorel.coterie.im.presentation.model

import com.renrorel.coterie.store.AccountStore
import com.netease.nimlib.sdk.msg.attachment.ImageAttachment
import com.netease.nimlib.sdk.msg.attachment.MsgAttachment
import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum
import com.netease.nimlib.sdk.msg.model.IMMessage

/**
 * One IM message as the app reads it: the SDK message (null for the rows made locally, such as
 * time tags and notices) with its type, status and image mapped to the app's own values.
 */
class NimMessage() {

    enum class NimMessageType { Text, Image, Notification, Custom, Time, Shutup, Kick, Other }

    enum class Status { Sending, SendSucc, SendFail }

    /** The image of an image message; sizes are null when the SDK has none. */
    class Image(
        val url: String?,
        val path: String?,
        val thumb: String?,
        val ext: String?,
        val width: Long?,
        val height: Long?
    )

    var message: IMMessage? = null
    var type = NimMessageType.Other
    var content = ""
    var time = 0L
    var sessionId = ""
    var msgId = ""
    var fromAccount = ""
    var status = Status.SendSucc
    var attachment: MsgAttachment? = null
    var readcount = 0
    var image: Image? = null

    private var space = ""
    private var teamType = NimTeamExt.TeamType.GROUP

    val spaceName: String get() = space
    val messageType: NimTeamExt.TeamType get() = teamType
    val isSelf: Boolean get() = fromAccount.isNotEmpty() && fromAccount == AccountStore.imAccount

    constructor(message: IMMessage) : this() {
        this.message = message
        type = typeOf(message.msgType)
        content = message.content ?: ""
        time = message.time
        sessionId = message.sessionId ?: ""
        msgId = message.uuid ?: ""
        fromAccount = message.fromAccount ?: ""
        status = when (message.status) {
            MsgStatusEnum.sending -> Status.Sending
            MsgStatusEnum.fail -> Status.SendFail
            else -> Status.SendSucc
        }
        attachment = message.attachment
        readcount = (message.localExtension?.get("read") as? Number)?.toInt() ?: 0
        (message.attachment as? ImageAttachment)?.let {
            image = Image(it.url, it.path, it.thumbPath, it.path?.substringAfterLast('.', ""),
                it.width.toLong(), it.height.toLong())
        }
    }

    fun setSpaceName(name: String) {
        space = name
    }

    fun setMessageType(type: NimTeamExt.TeamType) {
        teamType = type
    }

    companion object {
        /** The app's type of an SDK message type. */
        fun typeOf(msgType: MsgTypeEnum?) = when (msgType) {
            MsgTypeEnum.text -> NimMessageType.Text
            MsgTypeEnum.image -> NimMessageType.Image
            MsgTypeEnum.notification -> NimMessageType.Notification
            MsgTypeEnum.custom -> NimMessageType.Custom
            else -> NimMessageType.Other
        }
    }

    /** The text of the message, as the recall record keeps it. */
    override fun toString() = content
}
