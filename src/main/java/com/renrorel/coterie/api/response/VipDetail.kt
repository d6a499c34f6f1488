package com.renrorel.coterie.api.response

import androidx.annotation.Keep
import com.renrorel.coterie.ui.base.BaseResponse

/** A space's membership offer ([vip]) and the asking member's membership ([member]). */
@Keep
class VipDetail : BaseResponse() {
    var vip: VipCoterie? = null
    var member: VipCoterie = VipCoterie()
}
