/*
 * Reacts to IM connection status changes: being kicked logs the user out, while a forbidden or
 * wrong-password status starts a fresh login.
 */
package com.renrorel.coterie.im.presentation.event

import com.renrorel.coterie.im.presentation.business.AuthManager
import com.renrorel.coterie.store.AccountStore
import com.renrorel.coterie.utils.LogUtils
import com.netease.nimlib.sdk.Observer
import com.netease.nimlib.sdk.StatusCode

class OnOnlineStatusObserver : Observer<StatusCode> {
    override fun onEvent(code: StatusCode) {
        LogUtils.log("OnOnlineStatusObserver", "code=${code.name}")
        // 同一账号被其他同一端取代，被踢
        code.let {
            // Both kick codes lead to logout. Any other status apart from the two below is only
            // logged.
            if(it.name === StatusCode.KICKOUT.name || it.name === StatusCode.KICK_BY_OTHER_CLIENT.name){
                 AccountStore.logout(true)
            }else if(code.name === StatusCode.FORBIDDEN.name || code.name === StatusCode.PWD_ERROR.name){
                AuthManager.login()
            }
        }
    }
}
