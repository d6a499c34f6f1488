// Stand-in for the Aliyun push SDK (not served): the push service, kept in this process. It
// registers the device under a new id once initialized, binds the account and drops aliases, and
// answers each call through its callback. A notification comes only when a test sends one
// (push), as the push server would to the account the device is bound to.
package com.alibaba.sdk.android.push.noonesdk

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.alibaba.sdk.android.push.CommonCallback
import com.alibaba.sdk.android.push.MessageReceiver
import org.json.JSONObject
import java.util.UUID

class CloudPushService internal constructor() {

    internal var initialized = false

    /** Null until [register] succeeds. */
    var deviceId: String? = null
        private set
    var account: String? = null
        private set

    fun register(context: Context, callback: CommonCallback?) {
        if (!initialized) {
            callback?.onFailed(NOT_INITIALIZED, "PushServiceFactory.init was not called")
            return
        }
        val id = deviceId ?: UUID.randomUUID().toString().replace("-", "").also { deviceId = it }
        callback?.onSuccess(id)
    }

    fun bindAccount(account: String?, callback: CommonCallback?) {
        when {
            deviceId == null -> callback?.onFailed(NOT_REGISTERED, "the device is not registered")
            account.isNullOrEmpty() -> callback?.onFailed(BAD_ARGUMENT, "no account")
            else -> {
                this.account = account
                callback?.onSuccess(account)
            }
        }
    }

    fun removeAlias(alias: String?, callback: CommonCallback?) {
        when {
            deviceId == null -> callback?.onFailed(NOT_REGISTERED, "the device is not registered")
            alias.isNullOrEmpty() -> callback?.onFailed(BAD_ARGUMENT, "no alias")
            else -> callback?.onSuccess(alias)
        }
    }

    private var lastNotification = 0

    /**
     * A notification the push server sends to [account]: when this device is bound to it, it shows
     * in the notification bar and the app's receiver hears that it came. Opening it hands it to the
     * receiver (NOTIFICATION_OPENED), or, sent through a vendor's channel, opens that channel's
     * [popup] activity with the extras. Returns the notification's id, or null when not delivered.
     */
    fun push(context: Context, account: String, title: String, summary: String, extras: Map<String, String>,
             popup: Class<out Activity>? = null): Int? {
        if (deviceId == null || this.account != account) return null
        val app = context.applicationContext
        val id = ++lastNotification
        val message = Intent().setPackage(app.packageName)
            .putExtra(MessageReceiver.EXTRA_TITLE, title).putExtra(MessageReceiver.EXTRA_SUMMARY, summary)
            .putExtra(MessageReceiver.EXTRA_MAP, JSONObject(extras).toString())
            .putExtra(MessageReceiver.EXTRA_BUNDLE, Bundle().apply { extras.forEach { (k, v) -> putString(k, v) } })
        app.sendBroadcast(Intent(message).setAction(MessageReceiver.ACTION_NOTIFICATION))
        val open = if (popup != null) {
            PendingIntent.getActivity(app, id, Intent(message).setClass(app, popup).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_IMMUTABLE)
        } else {
            PendingIntent.getBroadcast(app, id, Intent(message).setAction(MessageReceiver.ACTION_OPENED), PendingIntent.FLAG_IMMUTABLE)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            app.getSystemService(NotificationManager::class.java)
                .createNotificationChannel(NotificationChannel(CHANNEL, "push", NotificationManager.IMPORTANCE_DEFAULT))
        }
        NotificationManagerCompat.from(app).notify(id, NotificationCompat.Builder(app, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle(title).setContentText(summary)
            .setContentIntent(open).setAutoCancel(true)
            .build())
        return id
    }

    private companion object {
        const val CHANNEL = "push"
        const val NOT_INITIALIZED = "not_initialized"
        const val NOT_REGISTERED = "not_registered"
        const val BAD_ARGUMENT = "bad_argument"
    }
}

object PushServiceFactory {
    private val service = CloudPushService()

    @JvmStatic
    fun init(context: Context) {
        service.initialized = true
    }

    @JvmStatic
    fun getCloudPushService(): CloudPushService = service
}
