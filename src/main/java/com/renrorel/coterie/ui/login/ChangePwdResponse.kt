/*
 * Response type for the password change that adds nothing to BaseResponse.
 */
package com.renrorel.coterie.ui.login

import com.renrorel.coterie.ui.base.BaseResponse

class ChangePwdResponse : BaseResponse() {
}
