package com.renrorel.coterie.api.request

import com.renrorel.coterie.ui.base.BaseAppRequest

/**
 * Creates a space. On the paid path the icon and theme colour ride along on the request (it is
 * Serializable) until the fee is set, and the icon is attached only then.
 */
class PostCreateSpaceRequest : BaseAppRequest("v2/spaces") {
    var avatar: ByteArray? = null
        private set
    /** The theme colour, without the leading '#'. */
    var themeColor: String? = null
        private set
    val color get() = themeColor

    fun setIconBytes(bytes: ByteArray) {
        avatar = bytes
    }

    fun setElementColor(color: String?) {
        themeColor = color
    }
}
