package com.renrorel.coterie.model

import java.io.Serializable

/** A notification of the notification lists. */
class NewNotify : Serializable {
    var messageId: String = ""
    var type: String? = null
    var title: String? = null
    var content: String? = null
    var body: String? = null
    var topic: String? = null
    var ask: String? = null
    var redirect: String? = null
    var createTime: Long = 0
    var read: Boolean = false
    var interact: Interact? = null
    var attachment: NotifyAttachmentInfo? = null
}

/** Who caused a notification. */
class Interact : Serializable {
    var memberId: String? = null
    var nickname: String? = null
    var avatar: String? = null
    var role: String? = null
}

/** The attachment of a notification; [type] is a NotifyAttachmentInfoType value. */
class NotifyAttachmentInfo : Serializable {
    var type: String? = null
    var url: String = ""
    var contentType: String? = null
    var width: Int = 0
    var height: Int = 0
}

fun NewNotify.titleText(): String = title.orEmpty()

fun NewNotify.bodyText(): String = body.orEmpty()

fun NewNotify.topicText(): String = topic.orEmpty()

/** What the notification lists read from a notification. */
object NewNotifyHelper {
    fun isRead(notify: NewNotify): Boolean = notify.read

    fun markRead(notify: NewNotify) {
        notify.read = true
    }

    fun getType(notify: NewNotify): String? = notify.type

    /** The headline: the content, or the title when there is none. */
    fun getContent(notify: NewNotify): String = notify.content ?: notify.titleText()

    fun getAskText(notify: NewNotify): String = notify.ask.orEmpty()

    fun getBodyText(notify: NewNotify): String? = notify.body

    fun getTopicText(notify: NewNotify): String? = notify.topic

    /** The attachment when it is an image. */
    fun getAttachmentInfo(notify: NewNotify): NotifyAttachmentInfo? =
        notify.attachment?.takeIf { it.type == NotifyAttachmentInfoType.image.value }
}
