/*
 * Receives push callbacks, and only the notification-opened callback does any work; the others are
 * empty. On open it logs the title and extras. If a top activity is held, it passes the extras
 * string to that activity through dealPushIntent. Otherwise it starts SplashActivity with the
 * title and extras.
 */
package com.renrorel.coterie.push

import android.content.Context
import android.content.Intent

import com.alibaba.sdk.android.push.MessageReceiver
import com.alibaba.sdk.android.push.notification.CPushMessage
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.SplashActivity
import com.renrorel.coterie.extension.dealPushIntent
import com.renrorel.coterie.utils.IntentKeys
import com.renrorel.coterie.utils.LogUtils

class DuodianPushReceiver : MessageReceiver() {
    /**
     * 推送通知的回调方法
     */
    override fun onNotification(context: Context, title: String, summary: String, extraMap: Map<String, String>) {

    }
    
    /**
     * 消息到达的回调
     */
    override fun onMessage(context: Context, cPushMessage: CPushMessage) {

    }
    
    /**
     * 从通知栏打开通知的扩展处理
     */
    override fun onNotificationOpened(context: Context, title: String, summary: String, extraMap: String) {
        LogUtils.log("DuodianPushReceiver","onNotificationOpened title=$title  extraMap=$extraMap")
        val activity = MyApp.instance.topActivity.get()
        // FLAG_ACTIVITY_NEW_TASK is required because a receiver's context is not an activity.
        val intent = Intent(context, SplashActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.putExtra(IntentKeys.title, title)
        intent.putExtra(IntentKeys.extraMap, extraMap)
        // The intent built above is used only in the branch where no top activity is held.
        if (activity !== null) {
            activity.dealPushIntent(extraMap)
        } else {
            context.startActivity(intent)
        }
    }

    /**
     * 无跳转动作的通知被点击的回调
     */
    override fun onNotificationClickedWithNoAction(context: Context, title: String, summary: String, extraMap: String) {

    }

    /**
     * 通知删除回调
     */
    override fun onNotificationRemoved(context: Context, messageId: String) {

    }

    /**
     * 应用处于前台时通知到达回调
     */
    override fun onNotificationReceivedInApp(context: Context, title: String, summary: String, extraMap: Map<String, String>, openType: Int, openActivity: String, openUrl: String) {

    }
}
