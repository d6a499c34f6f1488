/*
 * On click, starts a chat with the given user through the holder, logging in through AuthManager
 * first if there is no active session.
 */
package com.renrorel.coterie.widget.card

import android.view.View
import com.renrorel.coterie.im.presentation.business.AuthManager
import com.renrorel.coterie.ui.login.UserInfo
import com.renrorel.coterie.utils.LogUtils

internal class OnLoginClickListener : View.OnClickListener {
    private val holder: UserCardViewHolder2
    private val info: UserInfo

    constructor(holder: UserCardViewHolder2, info: UserInfo) {
        this.holder = holder
        this.info = info
    }

    override fun onClick(view: View?) {
        // When already logged in, startChat runs at once. Otherwise a log line is written, and the
        // chat starts only from the login callback.
        if (AuthManager.isLoggedIn()) {
            holder.startChat(info)
        } else {
            LogUtils.log("NimLoginBusiness", "try login start")
            // startChat runs inside the login callback, not right after this call.
            AuthManager.login {
                holder.startChat(info)
            }
        }
    }
}
