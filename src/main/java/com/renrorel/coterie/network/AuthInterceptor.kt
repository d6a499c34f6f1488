/*
 * Adds identifying headers to each outgoing OkHttp request before passing it down the chain: an
 * Authorization token chosen by login state, the device language, the app version, the channel, a
 * millisecond timestamp and a fresh random request ID.
 */
package com.renrorel.coterie.network

import com.renrorel.coterie.MyApp
import com.renrorel.coterie.store.AccountStore
import com.renrorel.coterie.utils.AppEnvironment
import com.renrorel.coterie.utils.LogUtils

import java.util.UUID

import okhttp3.Interceptor
import okhttp3.Response

internal object AuthInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        // header() replaces any same-named header the caller set. The stored account token is sent
        // only when logged in; otherwise the AppEnvironment default is sent.
        val request = chain.request().newBuilder()
            .header("Authorization", "token " + if (LogUtils.isLoggedIn()) AccountStore.token?.token else AppEnvironment.defaultToken())
            .header("Accept-Language", MyApp.instance.resources.configuration.locale.language)
            .header("X-App-Version", "Android Circles " + MyApp.instance.packageManager.getPackageInfo(MyApp.instance.packageName, 0).versionName)
            .header("X-Build-Ts", (System.currentTimeMillis()).toString())
            .header("X-Channel", MyApp.instance.channel)
            .header("X-Request-ID",UUID.randomUUID().toString())

        // X-App-Name is sent only when this check holds.
        if (LogUtils.isGermanVersion()){
            request.header("X-App-Name", "german")
        }
        return chain.proceed(request.build())
    }
}
