/*
 * Server reply holding a list of Bill; bills starts as an empty list.
 */
package com.renrorel.coterie.api.request

import androidx.annotation.Keep
import com.renrorel.coterie.model.po.Bill
import com.renrorel.coterie.ui.base.BaseResponse

@Keep
class MyBillListResponse : BaseResponse() {
    var bills: List<Bill> = ArrayList()
}
