package com.renrorel.coterie.api.request

import androidx.annotation.Keep
import java.io.Serializable

/** A recharge offer: [token] coins for [amount] yuan; [check] marks the chosen one. */
@Keep
open class RechargeItem : Serializable {
    var id: Double = 0.0
    var token: Double = 0.0
    var amount: Double = 0.0
    var offer_content: String? = null
    var check: Boolean = false
}
