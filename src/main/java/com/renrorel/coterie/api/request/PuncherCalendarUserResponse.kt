package com.renrorel.coterie.api.request

import androidx.annotation.Keep
import com.renrorel.coterie.ui.base.BaseResponse
import com.renrorel.coterie.ui.login.UserInfo

/** A page of the members who checked in. */
@Keep
class PuncherCalendarUserResponse : BaseResponse() {
    var list: List<UserInfo> = ArrayList()
}
