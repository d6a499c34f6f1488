/*
 * Feeds chat-list events from the repository's eventQueue into a Flowable emitter in an endless
 * loop. Events are emitted only while cacheLiveData holds an object other than coterieCacheMap,
 * compared by reference. While the two are the same object, the loop keeps re-checking without
 * taking from the queue.
 */
package com.renrorel.coterie.ui.im.viewmodel.repository

import com.renrorel.coterie.ui.home.coterie.notices.CoterieCacheInfo
import io.reactivex.FlowableEmitter as h
import io.reactivex.FlowableOnSubscribe as i
import java.util.concurrent.ConcurrentHashMap

/**
 * 事件队列订阅源。
 * 缓存值与 coterieCacheMap 不是同一对象时，持续从事件队列中读取事件。
 */
internal object EventQueueObservable : i<Pair<ChatListEvent, Any?>> {

    /**
     * 订阅事件队列，循环读取事件，直到订阅被取消。
     *
     * @param emitter 事件发射器
     */
    override fun subscribe(emitter: h<Pair<ChatListEvent, Any?>>) {
        // Any exception, including one from take or from the cast, ends subscribe silently without
        // onError or onComplete.
        try {
            // The loop ends only on cancellation or on an exception.
            while (true) {
                // 缓存值与 coterieCacheMap 不是同一对象时，不断从队列中接收事件
                if (ImNotificationRepository.instance.cacheLiveData.value
                        as ConcurrentHashMap<String, CoterieCacheInfo>? !== ImNotificationRepository.instance.coterieCacheMap
                ) {
                    // Cancellation is checked only between takes, so an event taken after a cancel
                    // still goes to onNext before the next check sends onComplete.
                    if (!emitter.isCancelled) {
                        emitter.onNext(ImNotificationRepository.instance.eventQueue.take())
                        continue
                    }
                    emitter.onComplete()
                    return
                }
            }
        } catch (e: Exception) {
            // 忽略异常
        }
    }
}
