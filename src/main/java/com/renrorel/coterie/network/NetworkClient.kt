/*
 * Hands out clients and Retrofit instances built by RetrofitFactory for a base URL. Each Retrofit
 * variant gets the shared AuthInterceptor, while createClient passes none.
 */
package com.renrorel.coterie.network

import com.renrorel.coterie.network.RetrofitFactory
import com.werb.b.a_2

object NetworkClient {
    private val interceptor = AuthInterceptor

    private var curlLogger = a_2("cURL String =")

    fun createClient(baseUrl: String) = RetrofitFactory.createClient(baseUrl)
    fun createRetrofit(baseUrl:String) = RetrofitFactory.createRetrofit(baseUrl , interceptor)
    fun createLoggingRetrofit(baseUrl:String) = RetrofitFactory.createLoggingRetrofit(baseUrl, interceptor)

    fun createDebugRetrofit(baseUrl:String) = RetrofitFactory.createDebugRetrofit(baseUrl , interceptor)

}
