// Stand-in for the Aliyun push SDK (not served): the app's push receiver base. A broadcast with
// one of the actions below is handed to the matching callback, its fields taken from the extras.
package com.alibaba.sdk.android.push

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.alibaba.sdk.android.push.notification.CPushMessage

abstract class MessageReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val title = intent.getStringExtra(EXTRA_TITLE).orEmpty()
        val summary = intent.getStringExtra(EXTRA_SUMMARY).orEmpty()
        val extras = intent.getStringExtra(EXTRA_MAP).orEmpty()
        when (intent.action) {
            ACTION_NOTIFICATION -> onNotification(context, title, summary, extraMap(intent))
            ACTION_MESSAGE -> onMessage(context, CPushMessage(intent.getStringExtra(EXTRA_MESSAGE_ID).orEmpty(), title, summary))
            ACTION_OPENED -> onNotificationOpened(context, title, summary, extras)
            ACTION_CLICKED_NO_ACTION -> onNotificationClickedWithNoAction(context, title, summary, extras)
            ACTION_REMOVED -> onNotificationRemoved(context, intent.getStringExtra(EXTRA_MESSAGE_ID).orEmpty())
        }
    }

    private fun extraMap(intent: Intent): Map<String, String> {
        val bundle = intent.getBundleExtra(EXTRA_BUNDLE) ?: return emptyMap()
        return bundle.keySet().associateWith { bundle.get(it)?.toString().orEmpty() }
    }

    open fun onNotification(context: Context, title: String, summary: String, extraMap: Map<String, String>) {}

    open fun onMessage(context: Context, cPushMessage: CPushMessage) {}

    open fun onNotificationOpened(context: Context, title: String, summary: String, extraMap: String) {}

    open fun onNotificationClickedWithNoAction(context: Context, title: String, summary: String, extraMap: String) {}

    open fun onNotificationRemoved(context: Context, messageId: String) {}

    /**
     * No action in onReceive leads here, unlike the SDK, where this is the callback for a
     * notification that arrives while the app is in the foreground.
     */
    open fun onNotificationReceivedInApp(
        context: Context, title: String, summary: String, extraMap: Map<String, String>,
        openType: Int, openActivity: String, openUrl: String,
    ) {}

    companion object {
        const val ACTION_NOTIFICATION = "com.alibaba.sdk.android.push.NOTIFICATION"
        const val ACTION_MESSAGE = "com.alibaba.sdk.android.push.MESSAGE"
        const val ACTION_OPENED = "com.alibaba.sdk.android.push.NOTIFICATION_OPENED"
        const val ACTION_CLICKED_NO_ACTION = "com.alibaba.sdk.android.push.NOTIFICATION_CLICKED"
        const val ACTION_REMOVED = "com.alibaba.sdk.android.push.NOTIFICATION_REMOVED"
        const val EXTRA_TITLE = "title"
        const val EXTRA_SUMMARY = "summary"
        /** The extras as JSON text. */
        const val EXTRA_MAP = "extraMap"
        /** The extras as a Bundle of strings. */
        const val EXTRA_BUNDLE = "extras"
        const val EXTRA_MESSAGE_ID = "messageId"
    }
}
