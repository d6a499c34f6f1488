/*
 * Receives the merged map from identifier to cache info, pushes it to the subscribers of
 * conversationMapSubject and then starts the repository's event handler.
 */
package com.renrorel.coterie.ui.im.viewmodel.repository

import com.renrorel.coterie.ui.home.coterie.notices.CoterieCacheInfo
import com.renrorel.coterie.utils.LogUtils
import io.reactivex.functions.Consumer
import java.util.concurrent.ConcurrentHashMap

/**
 * 缓存映射消费者，将合并后的缓存映射发送给事件订阅者，
 * 并初始化事件处理器。
 */
internal object CacheMapConsumer : Consumer<ConcurrentHashMap<String, CoterieCacheInfo>> {

    /**
     * 发送缓存映射给事件订阅者，并初始化事件处理器。
     *
     * @param t 缓存映射
     */
    override fun accept(t: ConcurrentHashMap<String, CoterieCacheInfo>) {
        LogUtils.log("pianrong", "initAllConversationNotification")
        // On every call the map is emitted first, and initEventHandler runs only afterwards.
        ImNotificationRepository.instance.conversationMapSubject.onNext(t)
        // 初始化事件处理器
        ImNotificationRepository.instance.initEventHandler()
    }
}
