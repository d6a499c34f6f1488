package com.renrorel.coterie.api.request

import androidx.annotation.Keep
import com.renrorel.coterie.ui.base.BaseResponse
import com.renrorel.coterie.ui.login.UserInfo

/** The members who may post under a pinned label of an area. */
@Keep
class AreaPinnedLabelMembers : BaseResponse() {
    var members: List<UserInfo> = ArrayList()
}
