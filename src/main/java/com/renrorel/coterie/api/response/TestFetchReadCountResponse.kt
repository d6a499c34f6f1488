package com.renrorel.coterie.api.response

import androidx.annotation.Keep
import com.renrorel.coterie.ui.base.BaseResponse
import java.io.Serializable

/** Read counts of chat messages. */
@Keep
class TestFetchReadCountResponse : BaseResponse() {
    var read_nums: List<Read> = ArrayList()
}

/** How many members have read the message [id]. */
@Keep
class Read : Serializable {
    var id: String? = null
    var read_num: Int = 0
}
