package com.renrorel.coterie.api.response

import androidx.annotation.Keep
import com.renrorel.coterie.model.Partition
import com.renrorel.coterie.ui.base.BaseResponse

/** A page of a space's areas, with their total count. */
@Keep
class AreaListResponse : BaseResponse() {
    var total: Int = 0
    var data: List<Partition> = ArrayList()
}
