/*
 * Holds the shared fields of a live chat message, each starting empty, zero, false or null until
 * filled.
 */
package com.renrorel.coterie.ui.home.coterie.live

import com.renrorel.coterie.ui.home.coterie.live.data.TencentImUvwExtendedFieldInfoUserInfo

open class LiveMessage2 {
    var msgId = ""
    var timestamp = 0L
    var self = false
    var sender = ""
    var nickname: String? = ""
    var peer = ""
    var extendedInfo: TencentImUvwExtendedFieldInfoUserInfo? = null
}
