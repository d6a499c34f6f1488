package com.renrorel.coterie.ui.home.coterie.setting

import com.renrorel.coterie.ui.login.UserInfo

/**
 * Not a data class, so two holders are equal only when they are the same object.
 */
class UserInfoHolder(val userInfo: UserInfo)

/** The member's own card in the space changed. */
typealias SpaceMeUpdateEvent = UserInfoHolder
