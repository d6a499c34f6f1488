package com.renrorel.coterie.ui.me

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import com.renrorel.coterie.NavigationHostActivity
import com.renrorel.coterie.R
import com.renrorel.coterie.server.Store
import com.renrorel.coterie.server.StubServer
import com.renrorel.coterie.start.LocalServer
import com.renrorel.coterie.ui.login.LoginWithPwdActivity
import com.renrorel.coterie.utils.IntentKeys
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.time.Duration

/** What the tests of the account, course, mall and common screens share: Mia's login through the
 * password screen, the main looper run while the network answers come back, rows found by text. */
object MeScreens {
    val app: android.app.Application get() = RuntimeEnvironment.getApplication()

    /** The stand-in server's state (LocalServer keeps it private). */
    val store: Store
        get() = LocalServer::class.java.getDeclaredField("server").apply { isAccessible = true }
            .get(null).let { (it as StubServer).store }

    fun loginAsMia() {
        // the device is online (Robolectric's network has no internet capability of its own)
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        val intent = Intent(app, LoginWithPwdActivity::class.java)
            .putExtra(IntentKeys.getCodeKey, "86").putExtra(IntentKeys.getPhoneKey, "13800000001")
        val screen = Robolectric.buildActivity(LoginWithPwdActivity::class.java, intent).setup().get()
        screen.findViewById<EditText>(R.id.pwd).setText("secret1")
        screen.findViewById<View>(R.id.login_button).performClick()
        waitFor("login") { screen.isFinishing }
    }

    fun <T : Activity> open(type: Class<T>, intent: Intent = Intent(app, type)): T =
        Robolectric.buildActivity(type, intent).setup().get().also { idle() }

    /** A navigation graph in its host, as CourseNavigator opens one. */
    fun openGraph(graph: Int, args: android.os.Bundle) = open(NavigationHostActivity::class.java,
        Intent(app, NavigationHostActivity::class.java).putExtra("nav_graph", graph).putExtra("bundle", args))

    fun started(from: Activity): Intent? =
        shadowOf(from).nextStartedActivity ?: shadowOf(from.application).nextStartedActivity

    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    fun waitFor(what: String, timeoutMs: Long = 15000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            idle()
            Thread.sleep(20)
        }
        idle()
    }

    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    fun shows(activity: Activity, text: String) = texts(activity.window.decorView).any { text in it }

    /** The shown row of a list that holds [text]. */
    fun row(view: View, text: String): View? {
        if (view.visibility != View.VISIBLE) return null
        if (view is RecyclerView) {
            fun shown() = (0 until view.childCount).map { view.getChildAt(it) }.firstOrNull { r -> texts(r).any { text in it } }
            shown()?.let { return it }
            // a row below the screen: the list scrolls to each position in turn
            for (p in 0 until (view.adapter?.itemCount ?: 0)) { view.scrollToPosition(p); idle(); shown()?.let { return it } }
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) row(view.getChildAt(i), text)?.let { return it }
        return null
    }

    fun row(activity: Activity, text: String) = row(activity.window.decorView, text)
}
