package com.renrorel.coterie.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.renrorel.coterie.MyApp

/** The state of the device's network connection. */
object NetworkUtils {

    private fun capabilities(): NetworkCapabilities? {
        val manager = MyApp.instance.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.getNetworkCapabilities(manager.activeNetwork ?: return null)
    }

    fun isConnected(): Boolean =
        capabilities()?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true

    fun isWifi(): Boolean = capabilities()?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true

    val isWifi: Boolean
        @JvmName("isWifiNow") get() = isWifi()

    fun isConnectedByMobile(): Boolean =
        capabilities()?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true

    /** Videos in lists start by themselves on Wi-Fi only, so they use no mobile data. */
    fun isAutoPlayAllowed(): Boolean = isWifi()
}
