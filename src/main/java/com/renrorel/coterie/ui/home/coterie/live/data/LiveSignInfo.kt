package com.renrorel.coterie.ui.home.coterie.live.data

/** A member's sign-up for a live: 1 free, 2 paid (price in cents). */
class LiveSignInfo(
    private val chargeType: Int = 0,
    private val signed: Boolean = false,
    private val price: Int = 0
) {
    fun getChargeType() = chargeType

    fun isSigned() = signed

    fun getPrice() = price
}
