package com.renrorel.coterie.model

import com.renrorel.coterie.ui.login.UserInfo
import java.io.Serializable

/** An area (partition) of a space. */
class Partition(var id: String = "") : Serializable {
    var name: String? = null
    var desc: String? = null
    var avatar: AttachmentImage = AttachmentImage()
    /** 1 when the area is hidden (muted) for the viewer. */
    var hide: Int = 0
    var partition_admin_ids: List<String>? = null
    var me: UserInfo? = null

    fun hide(): Boolean = hide == 1
    /** The area's own label rules, which hold in an open area instead of the space's. */
    var label: LabelRules? = null

    class LabelRules : Serializable {
        var allow_custom_label: Boolean = false
        var must_pinned_label: Boolean = false
    }
}
