package com.renrorel.coterie.ui.home.coterie.setting

import com.renrorel.coterie.ui.login.UserInfo

/**
 * A member was made co-admin or lost that role.
 */
data class SetCoAdminEvent(val userInfo: UserInfo?)
