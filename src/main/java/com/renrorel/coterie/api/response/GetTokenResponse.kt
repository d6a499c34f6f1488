package com.renrorel.coterie.api.response

import androidx.annotation.Keep
import com.renrorel.coterie.ui.base.BaseResponse

@Keep
class GetTokenResponse : BaseResponse() {
    /** The user's IM account and its token. */
    var info: ImToken? = null

    @Keep
    class ImToken(var accid: String? = null, var token: String? = null)
}
