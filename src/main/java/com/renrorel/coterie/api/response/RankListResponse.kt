package com.renrorel.coterie.api.response

import androidx.annotation.Keep
import com.renrorel.coterie.model.RankMember
import com.renrorel.coterie.model.RankMine
import com.renrorel.coterie.ui.base.BaseResponse

/** A check-in ranking page: the asking member's place ([map], first page) and the ranked members. */
@Keep
class RankListResponse : BaseResponse() {
    var map: RankMine? = null
    var dakaUserCount: Int = 0
    var list: List<RankMember>? = null
}
