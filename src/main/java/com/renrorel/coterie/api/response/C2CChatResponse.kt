package com.renrorel.coterie.api.response

import androidx.annotation.Keep
import com.renrorel.coterie.ui.base.BaseResponse

@Keep
class C2CChatResponse : BaseResponse() {
    /** The chat group of the two members. */
    var im_c2c_group_id: String = ""
}
