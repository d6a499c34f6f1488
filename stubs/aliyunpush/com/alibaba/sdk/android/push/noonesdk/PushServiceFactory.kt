// Stand-in for the Aliyun push SDK (not served): the push service, kept in this process. It
// registers the device under a new id once initialized, binds the account and drops aliases, and
// answers each call through its callback; no message ever comes from a server.
package com.alibaba.sdk.android.push.noonesdk

import android.content.Context
import com.alibaba.sdk.android.push.CommonCallback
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

    private companion object {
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
