package com.renrorel.coterie.api.request

import java.math.BigDecimal
import java.math.RoundingMode

/** Money as shown: two decimals, e.g. 3.5 as "3.50". */
object MoneyFormatter {
    fun format(amount: Double): String = BigDecimal(amount).setScale(2, RoundingMode.HALF_UP).toPlainString()
}

fun Double.toMoneyString() = MoneyFormatter.format(this)
