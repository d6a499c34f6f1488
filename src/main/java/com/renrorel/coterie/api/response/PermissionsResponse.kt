package com.renrorel.coterie.api.response

import androidx.annotation.Keep
import com.renrorel.coterie.ui.base.BaseResponse

/** The permission settings of a role, in the order the settings screen lists them. */
@Keep
class PermissionsResponse : BaseResponse() {
    var permissions: MutableList<SettingPermissionGroup> = ArrayList()
}
