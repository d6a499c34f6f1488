package com.renrorel.coterie.ui.home.coterie.live.data

import com.renrorel.coterie.model.UserRole

/** The sender's card that a live chat message carries in its custom element. */
class TencentImUvwExtendedFieldInfoUserInfo(
    val role: UserRole? = null,
    val isVip: Boolean = false,
    val nickname: String? = null,
    val id: String? = null,
    val level: Int = 0
)
