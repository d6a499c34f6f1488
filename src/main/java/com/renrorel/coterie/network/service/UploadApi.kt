/*
 * Requests upload credentials: an OSS STS token parsed into OSSUtils.OssTokenResponse, and a
 * video-upload authorization. Both take a RequestBody that the caller builds, such as one from the
 * jsonToRequestBody helpers.
 */
package com.renrorel.coterie.network.service

import com.renrorel.coterie.api.response.UploadVideoAuthResponse
import com.renrorel.coterie.utils.OSSUtils
import io.reactivex.Observable
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

interface UploadApi {

    @POST("v2/oss/sts_token")
    fun getOssToken(@Body body: RequestBody): Observable<Response<OSSUtils.OssTokenResponse>>

    @POST("v2/vod/upload_auth")
    fun getUploadVideoAuth(@Body body: RequestBody): Observable<Response<UploadVideoAuthResponse>>
}
