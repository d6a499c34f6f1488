package com.renrorel.coterie.api.request

import androidx.annotation.Keep
import com.renrorel.coterie.ui.base.BaseResponse

/** The user's wallet: coins ([bi]) and earnings ([bei]). */
@Keep
class MyWalletResponse : BaseResponse() {
    @JvmField
    var alipayAccount: String? = null
    var realName: String? = null
    var balance: Double = 0.0
    private var bi: Double = 0.0
    private var bei: Double = 0.0
    /** Earnings that can be withdrawn now. */
    var available: Double = 0.0
    /** Earnings not yet settled. */
    var pending: Double = 0.0
    private var frozen: Boolean = false
    private var withdrawable: Boolean = false

    fun alipayAccount() = alipayAccount
    fun bi() = bi
    fun bei() = bei
    fun waiting() = pending
    fun usable() = available
    fun isFrozen() = frozen
    fun isWithdrawable() = withdrawable
}
