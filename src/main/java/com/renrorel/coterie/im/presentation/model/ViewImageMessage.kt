/*
 * Builds the view model for an image message, either from an existing NimMessage or directly for
 * an image the user is sending. Both constructors record where the image lives (remote url, local
 * path, thumbnail) and its size. Both also make sure the underlying IM message has a local
 * extension map. getImage picks the source to display, and copy and clone duplicate an instance.
 */
package com.renrorel.coterie.im.presentation.model

import androidx.annotation.Keep
import com.renrorel.coterie.extension.DateUtils
import com.netease.nimlib.sdk.msg.model.IMMessage

@Keep
class ViewImageMessage : BaseViewMessage, Cloneable {

    var url = ""
    var path = ""
    var thumb = ""
    var ext = ""
    var w: Long = 0
    var h: Long = 0

    constructor() : super()

    constructor(msg: NimMessage, conversationType: String?) : super() {
        msgId = msg.msgId
        sessionId = msg.sessionId
        userId = msg.fromAccount
        self = msg.isSelf
        time = DateUtils.formatTime(msg.time)
        success = msg.status
        timestamp = msg.time
        // face is cleared; this class never fills it.
        face = ""
        // Each image field is copied only when non-null, so missing values keep the defaults of
        // empty strings and 0.
        msg.image?.let {
            it.url?.let {
                url = it
            }

            it.width?.let {
                w = it
            }

            it.height?.let {
                h = it
            }

            it.path?.let {
                path = it
            }

            it.thumb?.let {
                thumb = it
            }

            it.ext?.let{
                ext = it
            }
        }

        sessionType = conversationType
        message = msg.message
        // Runs before readcount is copied from msg below, so "read" takes msg.readcount
        // directly. An existing extension is kept.
        message?.let {
            if (it.localExtension == null) {
                val map: HashMap<String,Any?> = HashMap<String, Any?>()
                map["hasRead"] = false
                map["read"] = msg.readcount
                it.localExtension = map
            }
        }
        readcount = msg.readcount
    }

    /**
     * For a locally sent image, the message is marked as self and Sending. The given url is
     * written to both path and url, so getImage has a source before upload. timestamp falls back
     * to now when msg is null.
     */
    constructor(msgId: String, sessionId: String, userId: String, url: String, w: Long, h: Long, conversationType: String?, msg: IMMessage?) : super() {
        this.msgId = msgId
        this.self = true
        this.time = DateUtils.formatTime(System.currentTimeMillis())
        this.success = NimMessage.Status.Sending
        this.sessionId = sessionId
        this.userId = userId
        this.w = w
        this.h = h
        this.path = url
        this.url = url
        sessionType = conversationType
        msg?.let {
            // Gets an empty map, without the hasRead and read entries the other constructor seeds.
            if (it.localExtension == null) it.localExtension = HashMap<String, Any?>()
        }
        message = msg
        this.timestamp = msg?.time ?: System.currentTimeMillis()
    }

    /**
     * Prefers url, then path, and returns null when both are blank; e.g. url "" and path "/a.jpg"
     * gives "/a.jpg".
     */
    fun getImage(): String? {
        return if (url.isNotBlank()) url else if (path.isNotBlank()) path else null
    }

    /**
     * Only the image fields are copied here; everything else depends on super.copy.
     */
    fun copy(old: ViewImageMessage) {
        super.copy(old)
        url = old.url
        w = old.w
        h = old.h
        path = old.path
        thumb = old.thumb
        ext = old.ext
    }

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): ViewImageMessage {
        return super.clone() as ViewImageMessage
    }

}
