package com.renrorel.coterie.ui.home.coterie.setting

import com.renrorel.coterie.ui.login.UserInfo

/**
 * Not a data class, so two events are equal only when they are the same object.
 */
class UserInfoEvent(val userInfo: UserInfo)

/** A member was removed from the space. */
typealias UserRemoveEvent = UserInfoEvent
