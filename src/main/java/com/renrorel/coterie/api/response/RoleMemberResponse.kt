package com.renrorel.coterie.api.response

import androidx.annotation.Keep
import com.renrorel.coterie.ui.base.BaseResponse

@Keep
class RoleMemberResponse : BaseResponse()
