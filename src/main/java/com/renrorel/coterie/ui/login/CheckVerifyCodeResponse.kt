package com.renrorel.coterie.ui.login

import com.renrorel.coterie.ui.base.BaseResponse

/**
 * getActive returns null when active was never set, so callers must treat null apart from false.
 */
class CheckVerifyCodeResponse : BaseResponse() {
    private var active: Boolean? = null
    fun getActive() : Boolean? {
        return active
    }
}
