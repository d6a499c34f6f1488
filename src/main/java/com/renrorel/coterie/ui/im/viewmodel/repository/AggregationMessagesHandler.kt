/*
 * Turns a batch of aggregation messages for one identifier into a stored notification and a
 * refresh event. The identifier is fixed for each handler instance. accept builds a notification
 * for the current user's id and writes it through ImNotificationRepository. It then wraps the
 * message list and an interact notification in a CoterieCacheInfo and posts that as a
 * RefreshNotificationByIdentifier event, which EventDispatcher hands to
 * refreshNotificationsByIdentifier.
 */
package com.renrorel.coterie.ui.im.viewmodel.repository

import com.renrorel.coterie.im.presentation.dispatch.RefreshNotificationByIdentifierParams
import com.renrorel.coterie.im.presentation.model.ViewConversation
import com.renrorel.coterie.ui.home.coterie.notices.AggregationMessages
import com.renrorel.coterie.ui.home.coterie.notices.CoterieCacheInfo
import com.renrorel.coterie.store.AccountStore
import com.renrorel.coterie.utils.LogUtils
import io.reactivex.functions.Consumer

/**
 * 聚合消息处理器。
 * 处理新的聚合通知消息。
 */
internal class AggregationMessagesHandler(private val identifier: String) : Consumer<AggregationMessages> {

    /**
     * 处理聚合消息。
     * 保存通知并发送按标识刷新通知的事件。
     *
     * @param aggetationMessages 聚合消息对象
     */
    override fun accept(aggetationMessages: AggregationMessages) {
        LogUtils.log("pianrong", "cloudNotification")

        // Posted before the user checks, so the repository is marked initialized even when no user
        // or user id is available and nothing else happens.
        ImNotificationRepository.instance.initializedLiveData.postValue(true)

        // With no user or no id, nothing is saved and no event is posted.
        val user = AccountStore.user ?: return
        val id = user.id ?: return

        val newNotification =
            ImNotificationRepository.instance.buildNotificationFromMessages(id, identifier, aggetationMessages)
        ImNotificationRepository.instance.insertOrUpdateNotification(newNotification)

        // The refresh carries notification data only, so its conversation list is always empty.
        val emptyConversations = ArrayList<ViewConversation>()

        val aggregationMessage = aggetationMessages.notifications
        val interactMessage =
            ImNotificationRepository.instance.buildInteractNotificationFromMessages(identifier, aggetationMessages)

        val cacheInfo =
            CoterieCacheInfo(emptyConversations, aggregationMessage, interactMessage)

        ImNotificationRepository.instance.postEvent(
            ChatListEvent.RefreshNotificationByIdentifier,
            RefreshNotificationByIdentifierParams(
                identifier,
                cacheInfo,
            )
        )
    }
}
