/*
 * Response model that adds a private, nullable String code to BaseResponse.
 */
package com.renrorel.coterie.ui.login

import com.renrorel.coterie.ui.base.BaseResponse

class ChangeMobileResponse: BaseResponse() {

    private var code: String? = null
}
