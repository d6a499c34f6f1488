/*
 * A reply carrying a list of UserInfo admins, which starts empty rather than null.
 */
package com.renrorel.coterie.api.response

import androidx.annotation.Keep
import com.renrorel.coterie.ui.base.BaseResponse
import com.renrorel.coterie.ui.login.UserInfo

@Keep
class AreaManagersResponse : BaseResponse() {
    var admins: List<UserInfo> = ArrayList()
}
