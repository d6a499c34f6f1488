package com.renrorel.coterie.model

import com.renrorel.coterie.ui.login.UserInfo
import java.io.Serializable

/** A topic found by a search; [content] is html, [time] in seconds. */
class SearchTopic(val topic: Topic) : Serializable {
    var content: String? = null
    var time: Long = 0
    var user: UserInfo? = null
    var attachment: NotifyAtt? = null
    var newAttachment: NewNotifyAtt? = null
}

/** An image or file attachment of a search result. */
class NotifyAtt : Serializable {
    var type: Type? = null
    var url: String? = null
    var filename: String? = null

    enum class Type { image, file }
}

/** A video or audio attachment of a search result. */
class NewNotifyAtt : Serializable {
    var type: Type? = null
    var video: AttachmentVideo? = null

    enum class Type { video, audio }
}
