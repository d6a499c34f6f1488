package com.renrorel.coterie.api.request

import androidx.annotation.Keep
import com.renrorel.coterie.ui.base.BaseResponse

/** The user's wallet: coins ([bi]), earnings ([bei]) and earnings not yet settled ([waiting]). */
@Keep
class MyWalletResponse : BaseResponse() {
    @JvmField
    var alipayAccount: String? = null
    var realName: String? = null
    var balance: Double = 0.0
    private var bi: Double = 0.0
    private var bei: Double = 0.0
    private var waiting: Double = 0.0
    private var usable: Double = 0.0
    private var frozen: Boolean = false
    private var withdrawable: Boolean = false

    fun alipayAccount() = alipayAccount
    fun bi() = bi
    fun bei() = bei
    fun waiting() = waiting
    /** The earnings that can be withdrawn now. */
    fun usable() = usable
    fun isFrozen() = frozen
    fun isWithdrawable() = withdrawable
}
