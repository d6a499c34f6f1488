package com.renrorel.coterie.api.request

import androidx.annotation.Keep

/** Who a permission of a space is granted to ([accredit]). */
@Keep
class UpdatePermissionBody(val accredit: Int, val groupId: String?, val identifier: String,
                           val memberId: String, val permissionId: String?)
