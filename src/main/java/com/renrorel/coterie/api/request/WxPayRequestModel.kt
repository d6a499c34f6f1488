package com.renrorel.coterie.api.request

import androidx.annotation.Keep

/** A recharge order: [way] of payment, the platform, and the recharge item chosen (or a custom amount of [token] coins). */
@Keep
class WxPayRequestModel(val way: Int, val platform: String, val recharge_id: Double?, val token: Int? = null)
