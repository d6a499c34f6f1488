package com.renrorel.coterie.network.api

import com.google.gson.JsonObject
import com.renrorel.coterie.network.service.json2RequestBody
import okhttp3.RequestBody

// JSON request bodies, in the forms the repositories call; see network.service.RequestBodies.

fun JsonObject.jsonToRequestBody(): RequestBody = json2RequestBody()

@JvmName("jsonToRequestBodyOf")
fun jsonToRequestBody(json: JsonObject): RequestBody = json.json2RequestBody()

/** The block fills the caller's object before it is serialized. */
fun JsonObject.jsonToRequestBodyWith(block: JsonObject.() -> Unit): RequestBody = json2RequestBody(block)

@JvmName("jsonToRequestBodyWithOf")
fun jsonToRequestBodyWith(json: JsonObject, block: JsonObject.() -> Unit): RequestBody = json.json2RequestBody(block)
