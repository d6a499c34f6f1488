package com.renrorel.coterie.api.response

import androidx.annotation.Keep
import com.renrorel.coterie.ui.base.BaseResponse

/** The app's global settings: [space_invitation_code] when creating a space asks for an invitation code. */
@Keep
class SettingResponse : BaseResponse() {
    var space_invitation_code: Boolean = false
}
