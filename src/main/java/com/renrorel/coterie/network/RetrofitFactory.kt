/*
 * Builds Retrofit instances that share one OkHttp setup. Each public method picks the interceptor
 * chain. client() sets the timeouts and adds the given interceptor, and build() adds the routed
 * base URL, Gson conversion and the RxJava2 call adapter. Every call creates a new OkHttpClient
 * and Retrofit, and nothing is cached here, so the req objects keep their own lazy proxies.
 */
package com.renrorel.coterie.network

import com.renrorel.coterie.utils.AppEnvironment
import com.werb.b.a_2
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

/**
 * Builds the Retrofit clients (Gson bodies, RxJava2 Observables). Every base URL goes through
 * AppEnvironment.route, so a local server set there receives all calls.
 */
object RetrofitFactory {

    /**
     * The default used by the req objects: the given base URL, with AuthInterceptor as the only
     * added interceptor.
     */
    fun createClient(baseUrl: String): Retrofit = createRetrofit(baseUrl, AuthInterceptor)

    fun createRetrofit(baseUrl: String, interceptor: Interceptor): Retrofit =
        build(baseUrl, client(interceptor).build())

    /**
     * OkHttp runs application interceptors in the order they were added, so the caller's
     * interceptor runs before the a_2 one.
     */
    fun createLoggingRetrofit(baseUrl: String, interceptor: Interceptor): Retrofit =
        build(baseUrl, client(interceptor).addInterceptor(a_2("cURL String =")).build())

    /**
     * Builds exactly the same client as createLoggingRetrofit.
     */
    fun createDebugRetrofit(baseUrl: String, interceptor: Interceptor): Retrofit =
        createLoggingRetrofit(baseUrl, interceptor)

    /**
     * Returns the builder, not a built client, so createLoggingRetrofit can add more interceptors
     * first. Connecting times out after 15 s and each read after 30 s.
     */
    private fun client(interceptor: Interceptor) = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .addInterceptor(interceptor)

    /**
     * Retrofit rejects a routed base URL that is malformed, or whose path does not end in '/'.
     */
    private fun build(baseUrl: String, client: OkHttpClient): Retrofit = Retrofit.Builder()
        .baseUrl(AppEnvironment.route(baseUrl))
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .build()
}
