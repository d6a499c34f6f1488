/*
 * Publishes the notification list to each subscriber by running publishNotifications in a
 * coroutine on the IO dispatcher.
 */
package com.renrorel.coterie.ui.im.viewmodel.repository

import com.renrorel.coterie.db.notification.UvwNotification
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.reactivestreams.Publisher
import org.reactivestreams.Subscriber

/**
 * 通知列表发布者，通过协程发布。
 */
internal object NotificationListPublisher : Publisher<List<UvwNotification>> {

    /**
     * 订阅者订阅后启动协程，发布通知列表。
     *
     * @param subscriber 订阅者
     */
    override fun subscribe(subscriber: Subscriber<in List<UvwNotification>>) {
        // subscribe returns at once, and each subscription starts its own coroutine in
        // GlobalScope, which is tied to no lifecycle.
        GlobalScope.launch(Dispatchers.IO) {
            publishNotifications(subscriber)
        }
    }
}
