package com.renrorel.coterie

import android.app.Application
import android.content.Context
import com.alibaba.sdk.android.push.CommonCallback
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory
import com.renrorel.coterie.im.presentation.business.AuthManager
import com.renrorel.coterie.store.AccountStore
import com.renrorel.coterie.utils.LogUtils

/**
 * The process-wide Application base: holds the instance and the account hooks (push channel,
 * push account binding, IM login) that AccountStore calls on login.
 */
open class BaseApp : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    companion object {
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
