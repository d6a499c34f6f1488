/*
 * Declares one Retrofit POST that sends a caller-built JSON body to the video-auth endpoint and
 * returns the play address response.
 */
package com.renrorel.coterie.network.service

import com.renrorel.coterie.model.PlayAddressResponse
import io.reactivex.Observable
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

interface PlayAuthService {

    @POST("v3/video_auth/play_address")
    fun getPlayAddress(@Body jsonBody: RequestBody): Observable<Response<PlayAddressResponse>>
}
