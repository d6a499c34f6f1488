package com.renrorel.coterie.api.request

import java.math.BigDecimal
import java.math.RoundingMode

/** Money as shown: the server's amounts are hundredths (fen; the withdraw screen counts them so),
 * shown with two decimals, e.g. 350.0 as "3.50". */
object MoneyFormatter {
    fun format(amount: Double): String = BigDecimal(amount).movePointLeft(2).setScale(2, RoundingMode.HALF_UP).toPlainString()
}

fun Double.toMoneyString() = MoneyFormatter.format(this)
