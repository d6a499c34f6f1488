package com.renrorel.coterie.utils

import com.google.gson.Gson

/** The app's one Gson (AppConfig.gson), as the draft screens name it. */
object JsonUtils {
    val gson: Gson get() = AppConfig.gson
}
