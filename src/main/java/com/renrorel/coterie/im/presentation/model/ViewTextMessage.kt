/*
 * Builds a text row of the chat list in one of two ways: from a received NimMessage, or locally
 * for a text this device is sending. The base fields come from BaseViewMessage. copy and clone let
 * a row be refreshed or duplicated when its send state changes.
 */
package com.renrorel.coterie.im.presentation.model

import androidx.annotation.Keep
import com.renrorel.coterie.extension.DateUtils
import com.netease.nimlib.sdk.msg.model.IMMessage

@Keep
class ViewTextMessage : BaseViewMessage, Cloneable {

    var content = ""
    var remoteEx: Map<String, Any>? = null

    constructor() : super()

    /**
     * Times come from the SDK message: time is formatted for display and timestamp keeps the raw
     * millis.
     */
    constructor(msg: NimMessage, conversationType: String?) : super() {
        msgId = msg.msgId
        sessionId = msg.sessionId
        sessionType = conversationType
        userId = msg.fromAccount
        self = msg.isSelf
        time = DateUtils.formatTime(msg.time)
        timestamp = msg.time
        success = msg.status
        spaceName = msg.spaceName
        content = msg.content
        message = msg.message
        remoteEx = msg.message?.remoteExtension
        // Only seeds a localExtension when the SDK message has none; an existing one is left as it
        // is.
        message?.let {
            if (it.localExtension == null) {
                it.localExtension = hashMapOf<String, Any>("hasRead" to false, "read" to readcount)
            }
        }
        readcount = msg.readcount
    }

    /** A text sent from this device, shown as Sending until the send result comes. */
    constructor(
        msgId: String, sessionId: String, userId: String, content: String,
        remoteExtension: Map<String, Any>?, conversationType: String?, msg: IMMessage?
    ) : super() {
        this.msgId = msgId
        this.sessionId = sessionId
        this.userId = userId
        this.content = content
        this.remoteEx = remoteExtension
        this.self = true
        this.success = NimMessage.Status.Sending
        // The display time is always the device clock, while timestamp prefers the SDK message's
        // own time.
        this.time = DateUtils.formatTime(System.currentTimeMillis())
        this.timestamp = msg?.time ?: System.currentTimeMillis()
        sessionType = conversationType
        // Gives the SDK message an empty localExtension, so later writes to it find a map.
        msg?.let { if (it.localExtension == null) it.localExtension = HashMap<String, Any>() }
        message = msg
    }

    /**
     * Copies the base fields and then the text fields; message, user and remoteEx are shared
     * references, not copied.
     */
    fun copy(old: ViewTextMessage) {
        super.copy(old)
        content = old.content
        remoteEx = old.remoteEx
    }

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): ViewTextMessage {
        return super.clone() as ViewTextMessage
    }
}
