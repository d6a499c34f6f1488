package com.renrorel.coterie.api.response

import androidx.annotation.Keep
import com.renrorel.coterie.ui.base.BaseResponse

/** The names of the permissions the member holds, of those asked about. */
@Keep
class PermissionResponse : BaseResponse() {
    @JvmField
    var permissions: List<String> = ArrayList()

    fun getPermissions() = permissions
}
