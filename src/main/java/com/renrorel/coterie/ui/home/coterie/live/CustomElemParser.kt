package com.renrorel.coterie.ui.home.coterie.live

import com.google.gson.Gson
import com.tencent.imsdk.TIMCustomElem

/** Reads the JSON data of a custom element as [clazz]; null when it has none. */
object CustomElemParser {
    private val gson = Gson()

    fun parse(elem: TIMCustomElem, clazz: Class<*>): Any? {
        val data = elem.data ?: return null
        return gson.fromJson(String(data, Charsets.UTF_8), clazz)
    }
}
