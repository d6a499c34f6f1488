/*
 * Builds JSON request bodies for the two upload-related endpoints and sends them through one
 * UploadApi client, created once for AppEnvironment's base URL. Each method makes a small
 * JsonObject, serialises it with toString, wraps it in a utf-8 JSON RequestBody and returns the
 * API's Observable unchanged. Nothing is cached, so each call is a new request.
 */
package com.renrorel.coterie.network.req

import com.google.gson.JsonObject
import com.renrorel.coterie.api.response.UploadVideoAuthResponse
import com.renrorel.coterie.network.NetworkClient
import com.renrorel.coterie.network.service.UploadApi
import com.renrorel.coterie.utils.AppEnvironment
import com.renrorel.coterie.utils.OSSUtils
import io.reactivex.Observable as r
import okhttp3.MediaType
import okhttp3.RequestBody
import retrofit2.Response

object UploadRequest {
    private val uploadApi:UploadApi = NetworkClient
            .createClient(AppEnvironment.baseUrl())
            .create(UploadApi::class.java)
    
    fun getOssToken(isTopic: Boolean): r<Response<OSSUtils.OssTokenResponse>> {
        val mediaType = MediaType.parse("application/json; charset=utf-8")
        
        // The body holds a single property. For example, isTopic = true sends {"reason":"topic"}
        // and false sends {"reason":"message"}.
        val reason = JsonObject().apply {
            addProperty("reason", if (isTopic) "topic" else "message")
        }
        // The body is the JSON text that JsonObject.toString produces, not a form encoding.
        val body = RequestBody.create(mediaType, reason.toString())
        return uploadApi.getOssToken(body)
    }
    
    fun getUploadVideoAuth(action: String, title: String,fileName:String, fileSize: String, description: String, coverURL: String): r<Response<UploadVideoAuthResponse>> {
        val mediaType = MediaType.parse("application/json; charset=utf-8")
        
        // The title is sent as the file name; title, description and coverURL are not sent.
        val reason = JsonObject().apply {
            // The keys are sent exactly as written, including their upper- and lower-case letters.
            // fileSize stays a string, so no number conversion happens here.
            addProperty("Action", action)
            addProperty("Title", fileName)
            addProperty("FileName",fileName)
            addProperty("fileSize", fileSize)
        }
        val body = RequestBody.create(mediaType, reason.toString())
        return uploadApi.getUploadVideoAuth(body)
    }
}
