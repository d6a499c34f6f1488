/*
 * Response for a mobile bind that adds only a private nullable code to BaseResponse.
 */
package com.renrorel.coterie.ui.login

import com.renrorel.coterie.ui.base.BaseResponse

class BindMobileResponse : BaseResponse() {
    private val code: String? = null
}
