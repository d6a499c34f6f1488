package com.renrorel.coterie.utils

import com.google.gson.Gson

/** AppConfig's shared Gson and its text-type keys, under the names the editor and text screens use. */
object CommonUtils {
    val gson: Gson get() = AppConfig.gson

    /** Which text CoterieDescActivity edits: the names its starters pass from AppConfig. */
    val coterieTextTypeDesc: String get() = AppConfig.textSpaceDesc
    val coterieTextTypeQuestion: String get() = AppConfig.textSpaceQuestion
    val coterieTextTypeChatDesc: String get() = AppConfig.groupDesc
}
