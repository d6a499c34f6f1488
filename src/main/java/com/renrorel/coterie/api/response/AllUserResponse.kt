package com.renrorel.coterie.api.response

import androidx.annotation.Keep
import com.renrorel.coterie.ui.base.BaseResponse
import com.renrorel.coterie.ui.login.UserInfo

/** A page of a space's members, with the count of join requests waiting. */
@Keep
class AllUserResponse : BaseResponse() {
    var members: MutableList<UserInfo> = ArrayList()
    var applies_count: Int = 0
    var has_applies: Boolean = false
    /** The member asking, with their place in the list. */
    var me: UserInfo? = null
}
