/*
 * Retrofit endpoint that fetches the TuoTa config as an Rx stream of raw HTTP responses.
 */
package com.renrorel.coterie.ui.home.config

import com.renrorel.coterie.ui.home.config.vo.TuoTaConfig
import io.reactivex.Observable
import retrofit2.Response
import retrofit2.http.GET

interface ConfigApi {

    @GET("v3/config/tuotaConfig")
    fun fetchTuoTaConfig(): Observable<Response<TuoTaConfig>>

}
