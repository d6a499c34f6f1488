package com.renrorel.coterie.utils

/** Objects as JSON text, with the app's Gson. */
interface Serializer {
    fun serialize(value: Any?): String

    object Default : Serializer {
        override fun serialize(value: Any?): String = AppConfig.gson.toJson(value)
    }
}
