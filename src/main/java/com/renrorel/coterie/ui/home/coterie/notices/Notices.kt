package com.renrorel.coterie.ui.home.coterie.notices

import androidx.annotation.Keep
import com.renrorel.coterie.im.presentation.model.ViewConversation
import com.renrorel.coterie.ui.base.BaseResponse
import java.io.Serializable

/**
 * One row of a space's notifications (`POST v3/notification/queryFirstList`): a team or helper
 * notice, join applications, chat helper, found chats, announcements, or the interactions on the
 * user's topics. producerType is a NewNoticeType name; unReadShowType 1 shows the count, 2 a dot.
 */
@Keep
class AMNotification : Serializable {
    var identifier: String? = null
    var producerType: String? = null
    var title: String? = null
    var avatar: String? = null
    var content: String? = null
    var createTime = 0L
    var unReadShowType = 1
    var unReadCount = 0
}

/** The answer of queryFirstList: the notification rows of the space and its interactions. */
@Keep
class AggregationMessages : BaseResponse() {
    var notifications: MutableList<AMNotification>? = null
    var interact: AMNotification? = null
}

/** A space's part of the chat tab: its conversations, notification rows and interactions. */
class CoterieCacheInfo(
    val conversations: MutableList<ViewConversation>,
    var notifications: MutableList<AMNotification>?,
    var interactMessage: AMNotification?
)

/** Unread messages of the conversations plus the counted notification rows. */
fun CoterieCacheInfo.countUnread(): Int =
    conversations.sumOf { if (it.isMute) 0 else it.unreadCount } +
        (notifications?.filter { it.unReadShowType == 1 }?.sumOf { it.unReadCount } ?: 0)

enum class NotificationConversationType { NOTIFICATION, CONVERSATION }

/** A row of the chat tab: a notification (amnotification) or a conversation. */
class NotificationConversation(
    val type: String,
    val amnotification: AMNotification? = null,
    val conversation: ViewConversation? = null
)

object NoticeConversationUtils {
    /** The notification rows first, then the conversations, the latest message first. */
    fun toConversations(cacheInfo: CoterieCacheInfo): MutableList<NotificationConversation> {
        val rows = ArrayList<NotificationConversation>()
        cacheInfo.notifications?.forEach {
            rows.add(NotificationConversation(NotificationConversationType.NOTIFICATION.name, amnotification = it))
        }
        cacheInfo.conversations.sortedByDescending { maxOf(it.timestamp, it.createTime) }.forEach {
            rows.add(NotificationConversation(NotificationConversationType.CONVERSATION.name, conversation = it))
        }
        return rows
    }
}

/** A chat helper entry: someone's application to join a group chat. apply_status 1 agreed, 2 refused. */
@Keep
class ChatAssistantItem : Serializable {
    var id = ""
    var nickname: String? = null
    var avatar_url: String? = null
    var chat_name: String? = null
    var info: String? = null
    var apply_status = 0
    var assistant_type = 0
    var create_time = 0L
}

@Keep
class ChatAssistantList : BaseResponse() {
    var chat_assistants: MutableList<ChatAssistantItem>? = null
}

@Keep
class JoinedSpaces : BaseResponse() {
    var identifiers: List<String>? = null
}
