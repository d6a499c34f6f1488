package com.renrorel.coterie.ui.me

import com.renrorel.coterie.ui.AppScreens
import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import org.robolectric.RuntimeEnvironment
import com.renrorel.coterie.NavigationHostActivity
import com.renrorel.coterie.server.Store
import com.renrorel.coterie.start.LocalServer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** What the tests of the account, course, mall and common screens share: Mia's login through the
 * password screen, the main looper run while the network answers come back, rows found by text. */
object MeScreens {
    val app: android.app.Application get() = RuntimeEnvironment.getApplication()

    /** The stand-in server's state. */
    val store: Store
        get() = LocalServer.store

    fun loginAsMia() {
        // the device is online (Robolectric's network has no internet capability of its own)
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        AppScreens.loginAsMia()
    }

    fun <T : Activity> open(type: Class<T>, intent: Intent = Intent(app, type)): T =
        Robolectric.buildActivity(type, intent).setup().get().also { idle() }

    /** A navigation graph in its host, as CourseNavigator opens one. */
    fun openGraph(graph: Int, args: android.os.Bundle) = open(NavigationHostActivity::class.java,
        Intent(app, NavigationHostActivity::class.java).putExtra("nav_graph", graph).putExtra("bundle", args))

    fun started(from: Activity): Intent? = AppScreens.started(from)

    fun idle() = AppScreens.idle()

    fun waitFor(what: String, timeoutMs: Long = 15000, done: () -> Boolean) = AppScreens.waitFor(what, timeoutMs, done)

    fun texts(view: View) = AppScreens.texts(view)

    fun shows(activity: Activity, text: String) = AppScreens.shows(activity, text)

    /** The shown row of a list that holds [text]. */
    fun row(view: View, text: String) = AppScreens.row(view, text)

    fun row(activity: Activity, text: String) = row(activity.window.decorView, text)
}
