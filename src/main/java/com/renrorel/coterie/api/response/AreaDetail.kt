package com.renrorel.coterie.api.response

import androidx.annotation.Keep
import com.renrorel.coterie.model.Label
import com.renrorel.coterie.model.Partition
import com.renrorel.coterie.ui.base.BaseResponse
import com.renrorel.coterie.ui.login.UserInfo

/** An area (partition) of a space, and the member as seen in it. */
@Keep
class AreaDetail : BaseResponse() {
    var partition: Partition? = null
    var me: UserInfo? = null
    /** The area's managers, filled in by the area settings screen once they are fetched. */
    var admins: List<UserInfo>? = null
    var pinned_labels: List<Label> = ArrayList()

    val partition_admin_ids: List<String>? get() = partition?.partition_admin_ids
}
