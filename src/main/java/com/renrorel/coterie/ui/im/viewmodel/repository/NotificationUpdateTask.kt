/*
 * Resets the stored count of one notification record on whichever thread runs it. It looks the
 * record up by the type given to the constructor and the identifier in params, then writes back
 * the result of resetNotificationCount.
 */
package com.renrorel.coterie.ui.im.viewmodel.repository

import androidx.room.RoomDatabase
import com.renrorel.coterie.db.notification.UvwNotificationDatabase
import com.renrorel.coterie.im.presentation.dispatch.ReadNotificationParams
import com.renrorel.coterie.utils.LogUtils

/**
 * 通知更新任务。
 * 更新数据库中的通知记录。
 *
 * @param database Room 数据库实例
 * @param type 查询通知记录所用的参数
 * @param params 已读通知参数
 */
class NotificationUpdateTask(private val database: RoomDatabase, private val type: String, private val params: ReadNotificationParams) : Runnable {

    /**
     * 执行任务。
     * 查询数据库中的通知记录，存在则重置其计数。
     */
    override fun run() {
        // The database passed in must be a UvwNotificationDatabase, or this cast throws.
        val dbInstance = database as UvwNotificationDatabase
        val instance = dbInstance.notificationDao().findNotification(type, params.identifier)
        // When no record matches, the task writes nothing.
        if (null != instance) {
            LogUtils.log("MyNotification", "数据库中已存在该记录  " + "NewHomeActivity " + "insertOrUpdate 准备更新数据库")
            // The reset uses params.type, which need not equal the type used for the lookup.
            dbInstance.notificationDao().update(ImNotificationRepository.instance.resetNotificationCount(params.type, instance))
        }
    }
}
