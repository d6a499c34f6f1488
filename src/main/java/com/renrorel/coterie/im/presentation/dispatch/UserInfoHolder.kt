/*
 * Wraps one UserInfo in a property that cannot be reassigned, so it can be passed as a single
 * object.
 */
package com.renrorel.coterie.im.presentation.dispatch

import com.renrorel.coterie.ui.login.UserInfo

class UserInfoHolder(val userInfo: UserInfo)
