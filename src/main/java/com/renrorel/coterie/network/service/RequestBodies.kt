/*
 * Kotlin extensions turning Gson JSON values and strings into OkHttp request bodies typed with
 * Constants.JSON_MEDIA, for service methods that take a raw RequestBody.
 */
package com.renrorel.coterie.network.service

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.renrorel.coterie.utils.Constants
import okhttp3.RequestBody

fun JsonObject.json2RequestBody(): RequestBody {
    return RequestBody.create(Constants.JSON_MEDIA, this.toString())
}

/**
 * Runs the lambda on this object itself, mutating it, before serialising it.
 */
fun JsonObject.json2RequestBody(apply: JsonObject.() -> Unit): RequestBody {
    return RequestBody.create(Constants.JSON_MEDIA, this.apply(apply).toString())
}

fun String.string2RequestBody(): RequestBody {
    return RequestBody.create(Constants.JSON_MEDIA, this)
}

fun ArrayList<String>.toJsonArray(): JsonArray {
    val jsonArray = JsonArray()
    for (id in this) {
        jsonArray.add(id)
    }
    return jsonArray
}
