/*
 * Logs the app's current user into the NIM IM service and reports on its session. login needs a
 * signed-in user with an id and fetches IM credentials through ImNotificationRepository. It logs
 * in with them plus ImConfig.imKey. On success it saves the returned account and token in
 * AccountStore and then runs the caller's block. On failure it posts LoginState(false) on the
 * default EventBus.
 */
package com.renrorel.coterie.im.presentation.business

import com.renrorel.coterie.im.ImConfig
import com.renrorel.coterie.im.presentation.dispatch.LoginState
import com.renrorel.coterie.store.AccountStore
import com.renrorel.coterie.ui.im.viewmodel.repository.ImNotificationRepository
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.RequestCallback
import com.netease.nimlib.sdk.StatusCode
import com.netease.nimlib.sdk.auth.AuthService
import com.netease.nimlib.sdk.auth.LoginInfo
import org.greenrobot.eventbus.EventBus

object AuthManager {
    fun login(block: () -> Unit = {}) {
        // With no user, or a user without an id, it returns without running block or posting any
        // event.
        val user = AccountStore.user ?: return
        user.id ?: return
        ImNotificationRepository.fetchToken { resp ->
            val loginInfo = LoginInfo(
                resp.info?.accid,
                resp.info?.token,
                ImConfig.imKey
            )
            NIMClient.getService(AuthService::class.java).login(loginInfo)
                .setCallback(object :RequestCallback<LoginInfo>{
                    override fun onSuccess(param: LoginInfo) {
                        // NimManager.buildLoginInfo reads these saved values at the next SDK init.
                        AccountStore.imAccount = param.account
                        AccountStore.imToken = param.token
                        block()
                    }

                    // block is not run on failure, so callers learn of it only through the event.
                    override fun onFailed(code: Int) {
                        EventBus.getDefault().post(LoginState(false))
                    }

                    override fun onException(exception: Throwable?) {
                        EventBus.getDefault().post(LoginState(false))
                    }

                })
        }
    }

    fun logout2() {
        NIMClient.getService(AuthService::class.java).logout()
    }

    fun isLoggedIn(): Boolean {
        // True only for LOGINED; every other StatusCode counts as not logged in.
        return NIMClient.getStatus() == StatusCode.LOGINED
    }
}
