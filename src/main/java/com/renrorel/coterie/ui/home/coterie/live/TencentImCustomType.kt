package com.renrorel.coterie.ui.home.coterie.live

import com.renrorel.coterie.ui.home.coterie.live.data.AccessLiveResponse
import com.renrorel.coterie.ui.home.coterie.live.data.TencentImUvwExtendedFieldInfoUserInfo

/**
 * The custom elements of the live chat group: [key] is the type a custom element names in its
 * description, [clazz] the JSON its data holds.
 */
class TencentImCustomType(val key: String, val clazz: Class<*>) {

    override fun toString() = key

    companion object {
        /** A viewer was called up to speak, or the room's state changed for every one. */
        fun callAccessType() = TencentImCustomType("callAccess", AccessLiveResponse::class.java)

        /** The state of one member's access changed. */
        fun memberAccessType() = TencentImCustomType("memberAccess", AccessLiveResponse::class.java)

        /** The members let into the room (kicked-out members drop from it). */
        fun accessListType() = TencentImCustomType("accessList", AccessLiveResponse::class.java)

        /** A member was muted or let speak again (userId, isForbidden). */
        fun forbiddenType() = TencentImCustomType("forbidden", AccessLiveResponse::class.java)

        fun liveEndedType() = TencentImCustomType("liveEnded", Any::class.java)

        /** The sender's card that a chat message carries as its second element. */
        fun extendedFieldInfoType() =
            TencentImCustomType("extendedFieldInfo", TencentImUvwExtendedFieldInfoUserInfo::class.java)
    }
}
