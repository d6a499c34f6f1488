package com.renrorel.coterie.api.request

import androidx.annotation.Keep
import java.io.Serializable

/** The Alipay account to (un)bind; the SMS [verifyCode] confirms it. */
@Keep
class BindAlipayRequest(var alipayAccount: String, var realName: String) : Serializable {
    var verifyCode: String? = null
}
