package com.renrorel.coterie.ui.login

import com.google.gson.annotations.SerializedName
import com.renrorel.coterie.ui.base.BaseResponse

/**
 * active is null when it was never set, so callers must treat null apart from false.
 */
class CheckVerifyCodeResponse : BaseResponse() {
    @SerializedName("active")
    private var activeJson: Boolean? = null
    val active: Boolean?
        get() = activeJson
}
