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
        // The token depends on login state. X-Request-ID is a new UUID on every call, and
        // X-Build-Ts is the request time in epoch milliseconds.
        val request = chain.request().newBuilder()
            .b("Authorization", "token " + if (LogUtils.isLoggedIn()) AccountStore.token?.token else AppEnvironment.defaultToken())
            .b("Accept-Language", MyApp.instance.resources.configuration.locale.language)
            .b("X-App-Version", "Android Circles " + MyApp.instance.packageManager.getPackageInfo(MyApp.instance.packageName, 0).versionName)
            .b("X-Build-Ts", (System.currentTimeMillis()).toString())
            .b("X-Channel", MyApp.instance.getChannel())
            .b("X-Request-ID",UUID.randomUUID().toString())

        // Only German builds send X-App-Name.
        if (LogUtils.isGermanVersion()){
            request.b("X-App-Name", "german")
        }
        return chain.proceed(request.build())
    }
}
