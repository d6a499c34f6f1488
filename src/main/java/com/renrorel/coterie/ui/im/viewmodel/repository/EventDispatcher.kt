/*
 * Applies a batch of queued chat-list events to the repository's cache and then publishes the
 * resulting map once. Each pair names a ChatListEvent and carries a payload. accept matches the
 * event, checks that the payload has the type that event expects and calls the matching
 * ImNotificationRepository method. After the loop, a non-empty batch causes the current
 * cacheLiveData map to be sent on conversationMapSubject, so subscribers get one update per batch
 * rather than one per event.
 */
package com.renrorel.coterie.ui.im.viewmodel.repository

import com.renrorel.coterie.db.ImDraft
import com.renrorel.coterie.im.presentation.dispatch.ReadNotificationParams
import com.renrorel.coterie.im.presentation.dispatch.ReceiveNewMessageParams
import com.renrorel.coterie.im.presentation.dispatch.RefreshNotificationByIdentifierParams
import com.renrorel.coterie.im.presentation.dispatch.RemoveOrRevokeMessageParams
import com.renrorel.coterie.im.presentation.dispatch.SetConversationNotifyParams
import com.renrorel.coterie.im.presentation.dispatch.TagReadOrUnReadConversationParams
import com.renrorel.coterie.im.presentation.dispatch.UpdateConversationListParams
import com.renrorel.coterie.im.presentation.dispatch.UpdateConversationUnReadCountParams
import com.renrorel.coterie.im.presentation.event.NewNotice
import com.renrorel.coterie.im.presentation.model.ViewConversation
import com.renrorel.coterie.ui.home.coterie.notices.CoterieCacheInfo
import com.renrorel.coterie.utils.LogUtils
import io.reactivex.functions.Consumer
import java.util.concurrent.ConcurrentHashMap

/**
 * 事件分发器。
 * 根据事件类型调用 ImNotificationRepository 对应的处理方法。
 * 处理完所有事件后，把当前缓存发送给订阅者。
 */
internal object EventDispatcher : Consumer<List<Pair<ChatListEvent, Any?>>> {

    /**
     * 分发事件列表，逐个处理每个事件。
     * 事件列表非空且缓存存在时，把缓存发送给订阅者。
     *
     * @param events 事件列表
     */
    override fun accept(events: List<Pair<ChatListEvent, Any?>>) {
        // 遍历处理事件
        events.forEach {
            // Every event name is logged, including names of events that the when below does not
            // handle.
            LogUtils.log("pianrong", it.first.name)
            // 分发事件
            when (it.first) {
                ChatListEvent.DismissGroup -> {
                    val conversation = it.second
                    // A null payload or one of the wrong type is skipped silently, with no log
                    // beyond the name; the same check guards every case below.
                    if (conversation is ViewConversation) {
                        ImNotificationRepository.instance.removeConversationFromCache(conversation)
                    }
                }

                ChatListEvent.ClearChatHistory -> {
                    val identifier = it.second
                    // Clearing history takes the bare identifier string rather than a params
                    // object.
                    if (identifier is String) {
                        ImNotificationRepository.instance.clearLastMessage(identifier)
                    }
                }
                ChatListEvent.RemoveOrRevokeMessage -> {
                    val params = it.second
                    if (params is RemoveOrRevokeMessageParams) {
                        ImNotificationRepository.instance.handleRemoveOrRevokeMessage(params)
                    }
                }
                ChatListEvent.UpdateDraftMessage -> {
                    val draft = it.second
                    if (draft is ImDraft) {
                        ImNotificationRepository.instance.updateConversationDraft(draft)
                    }
                }
                ChatListEvent.ReceiveNewMessage -> {
                    val params = it.second
                    if (params is ReceiveNewMessageParams) {
                        ImNotificationRepository.instance.handleNewMessages(params)
                    }
                }
                ChatListEvent.UpdateConversationUnReadCount -> {
                    val params = it.second
                    if (params is UpdateConversationUnReadCountParams) {
                        ImNotificationRepository.instance.updateConversationUnreadCount(params)
                    }
                }
                ChatListEvent.TagReadOrUnReadConversation -> {
                    val params = it.second
                    if (params is TagReadOrUnReadConversationParams) {
                        ImNotificationRepository.instance.tagReadOrUnread(params)
                    }
                }
                ChatListEvent.UpdateConversationList -> {
                    val params = it.second
                    if (params is UpdateConversationListParams) {
                        // Only the conversation list is taken from the params.
                        ImNotificationRepository.instance.updateConversationList(
                            conversationList = params.conversationList
                        )
                    }
                }
                ChatListEvent.ReceiveNotification -> {
                    val params = it.second
                    // This case expects a NewNotice payload directly rather than a dispatch params
                    // type.
                    if (params is NewNotice) {
                        ImNotificationRepository.instance.insertNotice(params)
                    }
                }
                ChatListEvent.ReadNotification -> {
                    val params = it.second
                    if (params is ReadNotificationParams) {
                        ImNotificationRepository.instance.markNotificationRead(params)
                    }
                }
                ChatListEvent.SetConversationNotify -> {
                    val params = it.second
                    if (params is SetConversationNotifyParams) {
                        ImNotificationRepository.instance.setConversationNotify(params)
                    }
                }
                ChatListEvent.RefreshNotificationByIdentifier -> {
                    val record = it.second
                    if (record is RefreshNotificationByIdentifierParams) {
                        // The payload built by AggregationMessagesHandler has this type, with an
                        // empty conversation list and the new notification data.
                        ImNotificationRepository.instance.refreshNotificationsByIdentifier(record)
                    }
                }
                else -> {}
            }
        }
        // 有事件被处理时，把更新后的缓存发送出去
        if (events.size > 0) {
            // An empty batch posts nothing. Example: in a batch of two events where the second has
            // a mismatched payload, only the first is applied, but the size is still 2, so the map
            // is posted once.
            LogUtils.log("pianrong", "post" + events.size)
            LogUtils.log("pianrong", "post" + events.hashCode())
            (ImNotificationRepository.instance.cacheLiveData.value
                    as ConcurrentHashMap<String, CoterieCacheInfo>?)?.let {
                // Nothing is posted when cacheLiveData holds null; the map object held by the
                // LiveData is sent as is.
                LogUtils.log("postAllConversation", "queue size:" + it.size)
                ImNotificationRepository.instance.conversationMapSubject.onNext(it)
            }
        }
    }
}
