package com.renrorel.coterie.api.response

import androidx.annotation.Keep
import com.renrorel.coterie.ui.base.BaseResponse
import com.renrorel.coterie.ui.login.UserInfo
import java.io.Serializable

/** A check-in ranking page: the asking member's place ([map], first page) and the ranked members. */
@Keep
class RankListResponse : BaseResponse() {
    var map: Mine? = null
    var dakaUserCount: Int = 0
    var list: List<UserInfo>? = null

    @Keep
    class Mine : Serializable {
        var me: UserInfo? = null
        var rank: Int = 0
    }
}
