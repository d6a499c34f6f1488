/*
 * Lists recharge offers; as a RechargeItem, a RechargeItemCustom fits too.
 */
package com.renrorel.coterie.api.request

import androidx.annotation.Keep
import com.renrorel.coterie.ui.base.BaseResponse

@Keep
class RechargeListResponse : BaseResponse() {
    var items: List<RechargeItem> = ArrayList()
}
