/*
 * Combines a conversation list and a notification list into a new ConcurrentHashMap keyed by
 * identifier, with a CoterieCacheInfo for each key. Conversations are grouped first. Notifications
 * then fill in the aggregation list and the interact notification, both built by
 * ImNotificationRepository, either on an existing entry or on a new one with no conversations.
 */
package com.renrorel.coterie.ui.im.viewmodel.repository

import com.renrorel.coterie.db.notification.UvwNotification
import com.renrorel.coterie.im.presentation.model.ViewConversation
import com.renrorel.coterie.ui.home.coterie.notices.CoterieCacheInfo
import io.reactivex.functions.BiFunction
import java.util.concurrent.ConcurrentHashMap

/**
 * 会话和通知合并器。
 * 将会话列表和通知列表合并为缓存映射。
 */
internal object ConversationNotificationMerger :
    BiFunction<List<ViewConversation>, List<UvwNotification>, ConcurrentHashMap<String, CoterieCacheInfo>> {

    /**
     * 合并会话列表和通知列表。
     * 先填充会话信息，再填充通知信息。
     *
     * @param conversations 会话列表
     * @param cacheNotifications 通知列表
     * @return 合并后的缓存映射
     */
    override fun apply(
        conversations: List<ViewConversation>,
        cacheNotifications: List<UvwNotification>,
    ): ConcurrentHashMap<String, CoterieCacheInfo> {
        val cacheMap = ConcurrentHashMap<String, CoterieCacheInfo>()

        // 按 identifier 分组会话
        conversations.forEach {
            val id = it.identifier
            // Conversations that share an identifier go into one entry's list in input order; a
            // new entry starts with null notification fields until the second pass.
            val cacheInfo = cacheMap[it.identifier]
            if (cacheInfo != null) {
                cacheInfo.conversations.add(it)
                cacheMap[id] = cacheInfo
            } else {
                val cacheConversation = ArrayList<ViewConversation>()
                cacheConversation.add(it)
                val emptyCacheInfo = CoterieCacheInfo(cacheConversation, null, null)
                cacheMap[id] = emptyCacheInfo
            }
        }
        // 合并通知信息
        cacheNotifications.filter { it.identifier.isNotEmpty() }.forEach {
            // The filter above drops notifications with an empty identifier; conversations get no
            // such filter.
            val id = it.identifier
            val cacheInfo = cacheMap[it.identifier]
            // The notification fields of an existing entry are overwritten, so when several
            // notifications share an identifier the last one in the list wins.
            if (cacheInfo != null) {
                // 填充聚合消息和交互消息
                cacheInfo.notifications =
                    ImNotificationRepository.instance.buildAggregationList(it)
                cacheInfo.interactMessage =
                    ImNotificationRepository.instance.buildInteractNotification(it)
                cacheMap[id] = cacheInfo
            } else {
                val cacheConversation = ArrayList<ViewConversation>()
                val aggregationMessage =
                    ImNotificationRepository.instance.buildAggregationList(it)
                val interactMessage =
                    ImNotificationRepository.instance.buildInteractNotification(it)
                val emptyCacheInfo = CoterieCacheInfo(cacheConversation, aggregationMessage, interactMessage)
                cacheMap[id] = emptyCacheInfo
            }
        }
        // Example: conversations A, A, B and notifications A, C give three entries. A has two
        // conversations plus notification data, B has one conversation and null notification
        // fields, and C has an empty conversation list plus notification data.
        return cacheMap
    }
}
