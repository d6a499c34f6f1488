package com.renrorel.coterie.im.presentation.dispatch

import com.renrorel.coterie.ui.login.UserInfo

/** The profile of an IM account, once looked up by its accid. */
class UserInfoEvent(val userInfo: UserInfo)
