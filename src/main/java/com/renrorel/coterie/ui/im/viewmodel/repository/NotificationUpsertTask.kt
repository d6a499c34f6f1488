/*
 * Runnable that writes one notice into the notification table for a user, updating the stored row
 * that matches the notification's identifier or inserting a new one. Run it off the main thread,
 * since Room by default rejects database access on the main thread.
 */
package com.renrorel.coterie.ui.im.viewmodel.repository

import androidx.room.RoomDatabase
import com.renrorel.coterie.db.notification.UvwNotification
import com.renrorel.coterie.db.notification.UvwNotificationDatabase
import com.renrorel.coterie.im.presentation.event.NewNotice
import com.renrorel.coterie.ui.home.coterie.notices.AMNotification
import com.renrorel.coterie.utils.LogUtils

class NotificationUpsertTask(
    private val database: RoomDatabase,
    private val userId: String,
    private val notification: AMNotification,
    private val notice: NewNotice
) : Runnable {
    override fun run() {
        // The cast throws ClassCastException if the database is not a UvwNotificationDatabase.
        val db = database as UvwNotificationDatabase
        val notificationDao = db.notificationDao()
        // A null identifier is looked up, and stored, as an empty string.
        val existingNotification = notificationDao.findNotification(userId, notification.identifier ?: "")
        existingNotification?.let { uvwNotification ->
            LogUtils.log("MyNotification", "数据库中已存在该记录  NewHomeActivity insertOrUpdate 准备更新数据库")

            db.notificationDao().update(ImNotificationRepository.instance.applyNoticeToNotification(notice, uvwNotification))
        } ?: run {
            LogUtils.log("MyNotification", "数据库中不存在该记录  NewHomeActivity insertOrUpdate 准备插入数据库")
            db.notificationDao().insert(ImNotificationRepository.instance.applyNoticeToNotification(notice, UvwNotification().apply {
                this.userId = this@NotificationUpsertTask.userId
                this.identifier = notification.identifier ?: ""
            }))
        }
    }
}
