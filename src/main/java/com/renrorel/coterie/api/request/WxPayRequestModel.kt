package com.renrorel.coterie.api.request

import androidx.annotation.Keep

/** A recharge order: [way] of payment, the platform, and the recharge item chosen. */
@Keep
class WxPayRequestModel(val way: Int, val platform: String, val recharge_id: Double?)
