package com.renrorel.coterie.api.response

import androidx.annotation.Keep
import com.renrorel.coterie.model.NewNotify
import com.renrorel.coterie.ui.base.BaseResponse

/** One page of a notice list, oldest last; producerName names the sender shown as the title. */
@Keep
class NotificationResponse : BaseResponse() {
    var notifications: List<NewNotify>? = null
    var producerName: String? = null
}
