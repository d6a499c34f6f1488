/*
 * Response model that adds a private, nullable Error field to BaseResponse.
 */
package com.renrorel.coterie.ui.login

import com.renrorel.coterie.model.Error
import com.renrorel.coterie.ui.base.BaseResponse

class BindWeChatResponse: BaseResponse() {

    private var error: Error? = null
}
