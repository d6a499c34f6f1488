/*
 * Adapts a Koala task result to two callbacks. A non-null Avatar goes to onAvatar, otherwise the
 * message goes to showToast, and onDone then runs in either case.
 */
package com.renrorel.coterie.extension

import com.renrorel.coterie.api.request.SetAvatarRequest
import com.renrorel.coterie.ui.login.Avatar
import com.stainberg.koala.koalahttp.KoalaTaskListener

class AvatarTaskListener(private val onAvatar: (Avatar) -> Unit, private val onDone: () -> Unit) :
    KoalaTaskListener<Avatar, SetAvatarRequest>() {
    override fun a(avatar: Avatar?, request: SetAvatarRequest?, code: Int, message: String?) {
        avatar?.let {
            onAvatar.invoke(it)
        } ?: run {
            message.showToast()
        }
        onDone.invoke()
    }
}
