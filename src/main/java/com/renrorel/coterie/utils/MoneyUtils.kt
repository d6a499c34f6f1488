package com.renrorel.coterie.utils

import java.math.BigDecimal
import java.math.RoundingMode

/** An amount with two decimals, e.g. "12.5" -> "12.50"; text that is no number stays as it is. */
fun String.formatMoney(): String =
    toBigDecimalOrNull()?.setScale(2, RoundingMode.HALF_UP)?.toPlainString() ?: this

fun formatMoney(amount: Any?): String = when (amount) {
    null -> "0.00"
    is BigDecimal -> amount.setScale(2, RoundingMode.HALF_UP).toPlainString()
    else -> amount.toString().formatMoney()
}

/** An amount the server counts in whole hundredths (a bill's total, "-1250"), in yuan: "-12.50". */
fun formatHundredths(amount: String?): String = formatMoney(amount?.toBigDecimalOrNull()?.movePointLeft(2) ?: amount)
