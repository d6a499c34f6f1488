/*
 * Relays the UserInfo result, possibly null, to onUserInfo, and then shows the result's message
 * when no info came back.
 */
package com.renrorel.coterie.extension

import com.renrorel.coterie.MyApp
import com.renrorel.coterie.api.request.UpdateSpaceMeRequest
import com.renrorel.coterie.ui.login.UserInfo
import com.renrorel.coterie.utils.show
import com.stainberg.koala.koalahttp.KoalaTaskListener

class UpdateSpaceMeTaskListener(private val onUserInfo: (UserInfo?) -> Unit, private val identifier: String?) :
    KoalaTaskListener<UserInfo, UpdateSpaceMeRequest>() {
    override fun a(info: UserInfo?, request: UpdateSpaceMeRequest?, code: Int, message: String?) {
        onUserInfo.invoke(info)
        // The message is shown only when info is null and message is not, using the identifier
        // given to the constructor.
        info ?: message?.let {
            MyApp.instance.show(it, identifier = identifier)
        }
    }

}
