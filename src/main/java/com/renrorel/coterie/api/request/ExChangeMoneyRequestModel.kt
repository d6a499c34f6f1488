package com.renrorel.coterie.api.request

import androidx.annotation.Keep

/** Earnings turned into coins by the recharge item [recharge_id]. */
@Keep
class ExChangeMoneyRequestModel(val recharge_id: Double)
