// Stand-in for the NetEase NIM SDK (not served): login and its observers.
package com.netease.nimlib.sdk.auth

import com.netease.nimlib.sdk.InvocationFuture
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.Observer
import com.netease.nimlib.sdk.Observers
import com.netease.nimlib.sdk.StatusCode
import com.netease.nimlib.sdk.auth.constant.LoginSyncStatus
import com.netease.nimlib.sdk.onMain
import com.netease.nimlib.sdk.valid

class AuthService internal constructor() {

    /** Logs in any account that comes with a token; 302 (wrong account or token) otherwise. */
    fun login(info: LoginInfo): InvocationFuture<LoginInfo> {
        val future = InvocationFuture<LoginInfo>()
        onMain {
            // Unlike the NIM SDK, which has its server check the account and token, this stub
            // checks only that neither is empty and makes no network call.
            if (info.valid()) {
                NIMClient.login(info)
                future.success(info)
            } else {
                future.failure(302)
            }
        }
        return future
    }

    fun logout() {
        NIMClient.account = null
        NIMClient.changeStatus(StatusCode.UNLOGIN)
    }
}

class AuthServiceObserver internal constructor() {
    internal val statusObservers = Observers<StatusCode>()
    internal val syncObservers = Observers<LoginSyncStatus>()

    fun observeOnlineStatus(observer: Observer<StatusCode>, register: Boolean) = statusObservers.set(observer, register)

    fun observeLoginSyncDataStatus(observer: Observer<LoginSyncStatus>, register: Boolean) =
        syncObservers.set(observer, register)
}
