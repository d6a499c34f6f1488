/*
 * Declares one Retrofit POST that sends a caller-built JSON body to initialise a C2C chat contact.
 */
package com.renrorel.coterie.network.service

import com.renrorel.coterie.api.response.C2CChatResponse
import io.reactivex.Observable
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

interface ImService {

    @POST("v2/im/init_c2c_group_contact")
    fun initC2CChat(@Body jsonBody: RequestBody): Observable<Response<C2CChatResponse>>
}
