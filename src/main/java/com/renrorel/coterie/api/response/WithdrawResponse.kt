package com.renrorel.coterie.api.response

import androidx.annotation.Keep
import com.renrorel.coterie.ui.base.BaseResponse

/** A withdrawal to Alipay; [code] names why it failed. */
@Keep
class WithdrawResponse : BaseResponse() {
    var code: String? = null
    var order_no: String? = null
    var amount: Double = 0.0
    var paid_at: Double = 0.0
    var arrival_time: String? = null
    var remark: String? = null
}
