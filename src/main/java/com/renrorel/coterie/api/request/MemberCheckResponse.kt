package com.renrorel.coterie.api.request

import androidx.annotation.Keep
import com.renrorel.coterie.ui.base.BaseResponse

/** What removing a member means for their fee: nothing to return, or [amount] to refund. */
@Keep
class MemberCheckResponse : BaseResponse() {
    var isFreeMember: Boolean = false
    var isRefundable: Boolean = false
    var isNotRefundable: Boolean = false
    var amount: Double = 0.0
    /** The hours after joining within which leaving refunds the fee. */
    var refund_hours: Int = 0
}
