// Stand-in for the Koala HTTP library (not served): a request to a URL with headers, and form
// params, file parts or a JSON object as its body (params go in the query for GET and DELETE).
package com.stainberg.koala.request

import com.google.gson.Gson
import com.stainberg.koala.koalahttp.KoalaRequestType
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody

open class BaseRequest @JvmOverloads constructor(
    val url: String,
    val type: KoalaRequestType = KoalaRequestType.POST,
) {
    private val heads = linkedMapOf<String, String>()
    private val params = mutableListOf<Pair<String, String>>()
    private val attachments = mutableListOf<Triple<String, String, RequestBody>>()
    private var jsonObject: Any? = null

    fun AddHead(name: String, value: String) {
        heads[name] = value
    }

    /** A null value is left out. */
    fun AddParam(name: String, value: String?) {
        if (value != null) params += name to value
    }

    fun AddAttachment(name: String, fileName: String, body: RequestBody) {
        attachments += Triple(name, fileName, body)
    }

    /** The body becomes [obj] as JSON. */
    fun AddObject(obj: Any) {
        jsonObject = obj
    }

    internal fun toOkHttp(): Request {
        val builder = Request.Builder()
        heads.forEach { (name, value) -> builder.header(name, value) }
        if (type == KoalaRequestType.GET || type == KoalaRequestType.DELETE) {
            val httpUrl = HttpUrl.get(url).newBuilder()
            params.forEach { (name, value) -> httpUrl.addQueryParameter(name, value) }
            return builder.url(httpUrl.build()).method(type.name, null).build()
        }
        val body = when {
            attachments.isNotEmpty() -> MultipartBody.Builder().setType(MultipartBody.FORM).apply {
                params.forEach { (name, value) -> addFormDataPart(name, value) }
                attachments.forEach { (name, fileName, part) -> addFormDataPart(name, fileName, part) }
            }.build()
            jsonObject != null -> RequestBody.create(JSON, Gson().toJson(jsonObject))
            else -> FormBody.Builder().apply { params.forEach { (name, value) -> add(name, value) } }.build()
        }
        return builder.url(url).method(type.name, body).build()
    }

    private companion object {
        val JSON: MediaType? = MediaType.parse("application/json; charset=utf-8")
    }
}
