package com.renrorel.coterie.utils

import com.google.gson.Gson

/** The names some screens use for AppConfig's shared Gson and extra keys; AppConfig holds them. */
object Config {
    val GSON: Gson get() = AppConfig.gson
    val BROWSER_URL: String get() = AppConfig.browserUrl
    val USER_SELECT: String get() = AppConfig.userSelect
    val USER_SELECT_TYPE: String get() = AppConfig.userSelectType
    val ROLE_PERMISSION_MEMBERS: String get() = AppConfig.rolePermissionMembers
    val ROLE_PERMISSION_CUSTOM_USER: String get() = AppConfig.rolePermissionCustomUser
}
