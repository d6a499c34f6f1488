/*
 * A reply listing members as UserInfo; the list starts empty rather than null.
 */
package com.renrorel.coterie.api.response

import androidx.annotation.Keep
import com.renrorel.coterie.ui.base.BaseResponse
import com.renrorel.coterie.ui.login.UserInfo

@Keep
class RoleMemberResponse : BaseResponse() {
    var members: List<UserInfo> = ArrayList()
}
