package com.renrorel.coterie.api.response

import androidx.annotation.Keep
import java.io.Serializable

/** A permission of a space and who it is granted to ([accredit], one of [accreditOptions]). */
@Keep
class SettingPermissionGroup : Serializable {
    var permissionId: String? = null
    var groupId: String? = null
    var permissionName: String? = null
    /** Groups the permissions on the settings screen. */
    var functionType: String? = null
    var accredit: Int = 1
    var accreditOptions: List<Option> = emptyList()

    @Keep
    class Option : Serializable {
        var name: String? = null
        var value: Int = 1
        var disabled: Boolean = false
    }
}
