package com.renrorel.coterie.api.request

import androidx.annotation.Keep

/** The recharge row where the user types the amount. */
@Keep
class RechargeItemCustom : RechargeItem()
