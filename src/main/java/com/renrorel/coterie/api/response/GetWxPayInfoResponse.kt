package com.renrorel.coterie.api.response

import androidx.annotation.Keep
import com.renrorel.coterie.ui.base.BaseResponse
import java.io.Serializable

/** The reply to a paid join: what the WeChat Pay client needs to start paying. */
@Keep
class GetWxPayInfoResponse : BaseResponse() {
    var pay_request: PayRequest? = null

    /** WeChat Pay's PayReq fields, as the server signed them. */
    @Keep
    class PayRequest : Serializable {
        var appid: String? = null
        var partnerid: String? = null
        var prepayid: String? = null
        var `package`: String? = null
        var noncestr: String? = null
        var timestamp: String? = null
        var sign: String? = null
    }
}
