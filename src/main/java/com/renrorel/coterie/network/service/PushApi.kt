/*
 * Reads push settings and posts a caller-built body to set_interact_push; that call is typed
 * Response<Void>, so callers check only its status.
 */
package com.renrorel.coterie.network.service

import com.renrorel.coterie.model.PushResponse
import io.reactivex.Observable
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface PushApi {

    @POST("v2/user/set_interact_push")
    fun setInteractPush(@Body body: RequestBody): Observable<Response<Void>>

    @GET("v2/user/push_settings")
    fun getPushSettings(): Observable<Response<PushResponse>>
}
