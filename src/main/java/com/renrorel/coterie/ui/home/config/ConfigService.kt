/*
 * Single shared entry point for the config request. It builds the ConfigApi Retrofit service once,
 * against the environment's base URL, and forwards calls to it.
 */
package com.renrorel.coterie.ui.home.config

import com.renrorel.coterie.network.NetworkClient
import com.renrorel.coterie.ui.home.config.vo.TuoTaConfig
import com.renrorel.coterie.utils.AppEnvironment
import io.reactivex.Observable
import retrofit2.Response

object ConfigService {

    /**
     * Built when the object is first accessed, so the base URL is read at that moment.
     */
    private val api = NetworkClient
        .createRetrofit(AppEnvironment.baseUrl())
        .create(ConfigApi::class.java)


    fun requestTuoTaConfig(): Observable<Response<TuoTaConfig>> {
        return api.fetchTuoTaConfig()
    }

}
