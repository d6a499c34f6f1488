/*
 * Response type for a verification-code request, adding nothing to BaseResponse.
 */
package com.renrorel.coterie.ui.login

import com.renrorel.coterie.ui.base.BaseResponse

class GetVerifyCodeResponse : BaseResponse()
