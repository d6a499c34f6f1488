// Stand-in for the NetEase NIM SDK (not served): options, login info, status codes and the
// asynchronous call result with its callback.
package com.netease.nimlib.sdk

import com.netease.nimlib.sdk.auth.LoginInfo

class SDKOptions {
    var sdkStorageRootPath: String? = null
    var preloadAttach: Boolean = false
    var asyncInitSDK: Boolean = false
    var useXLog: Boolean = false
    var thumbnailSize: Int = 0
}

enum class StatusCode {
    UNLOGIN, CONNECTING, LOGINING, LOGINED, KICKOUT, KICK_BY_OTHER_CLIENT, FORBIDDEN, PWD_ERROR, NET_BROKEN
}

interface RequestCallback<T> {
    fun onSuccess(param: T)
    fun onFailed(code: Int)
    fun onException(exception: Throwable?)
}

/** The result of a call; the callback runs as soon as it is set, or when the result comes. */
class InvocationFuture<T> internal constructor() {
    private var callback: RequestCallback<T>? = null
    private var outcome: (RequestCallback<T>.() -> Unit)? = null

    fun setCallback(callback: RequestCallback<T>?) {
        this.callback = callback
        val done = outcome ?: return
        callback?.done()
    }

    internal fun success(value: T) = finish { onSuccess(value) }

    internal fun failure(code: Int) = finish { onFailed(code) }

    private fun finish(result: RequestCallback<T>.() -> Unit) {
        outcome = result
        callback?.result()
    }
}


internal fun LoginInfo?.valid() = this != null && !account.isNullOrEmpty() && !token.isNullOrEmpty()
