package com.renrorel.coterie

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import com.alibaba.sdk.android.push.CommonCallback
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory
import com.renrorel.coterie.im.presentation.business.AuthManager
import com.renrorel.coterie.im.presentation.dispatch.MessageListHolder
import com.renrorel.coterie.store.AccountStore
import com.renrorel.coterie.utils.LogUtils
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The process-wide Application base: holds the instance and the account hooks (push channel,
 * push account binding, IM login) that AccountStore calls on login. Chat messages that come while
 * the app is in the background show as a notification that opens it.
 */
open class BaseApp : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
        AppTasks.eventBus.register(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun newMessageEvent(holder: MessageListHolder) {
        val last = holder.list.lastOrNull { !it.isSelf } ?: return
        if (ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(MESSAGE_CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT))
        }
        val open = PendingIntent.getActivity(this, 0,
            Intent(this, SplashActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_IMMUTABLE)
        NotificationManagerCompat.from(this).notify(MESSAGE_NOTIFICATION, NotificationCompat.Builder(this, MESSAGE_CHANNEL)
            .setSmallIcon(R.mipmap.icon_new)
            .setContentTitle(last.spaceName.ifEmpty { getString(R.string.app_name) })
            .setContentText(last.content)
            .setContentIntent(open)
            .setAutoCancel(true)
            .build())
    }

    companion object {
        private const val MESSAGE_CHANNEL = "messages"
        private const val MESSAGE_NOTIFICATION = 1

        lateinit var instance: BaseApp
            private set

        /**
         * Called once a new session is saved: logs the IM account in.
         */
        fun onLogin() {
            AuthManager.login()
        }

        /**
         * Registers this device with the push service, then binds the logged-in account to it.
         */
        fun initCloudChannel(context: Context) {
            PushServiceFactory.init(context)
            PushServiceFactory.getCloudPushService().register(context, object : CommonCallback {
                override fun onSuccess(response: String) {
                    LogUtils.log("push", "init cloudchannel success")
                    bindPushAccount(context)
                }

                override fun onFailed(errorCode: String, errorMessage: String) {
                    LogUtils.log("push", "init cloudchannel failed $errorCode $errorMessage")
                }
            })
        }

        /**
         * Binds the logged-in user's id as the push account; nothing happens when logged out.
         */
        fun bindPushAccount(context: Context) {
            val userId = AccountStore.user?.id ?: return
            PushServiceFactory.getCloudPushService().bindAccount(userId, object : CommonCallback {
                override fun onSuccess(response: String) {
                    LogUtils.log("Ali-Push-bind-user", "bind user $userId success")
                }

                override fun onFailed(errorCode: String, errorMessage: String) {
                    LogUtils.log("Ali-Push-bind-user", "bind user failed $errorCode $errorMessage")
                }
            })
        }
    }
}
