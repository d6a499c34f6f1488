package com.renrorel.coterie.space

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.renrorel.coterie.R
import com.renrorel.coterie.server.Store
import com.renrorel.coterie.server.StubServer
import com.renrorel.coterie.start.Launcher
import com.renrorel.coterie.start.LocalServer
import com.renrorel.coterie.ui.login.LoginWithPwdActivity
import com.renrorel.coterie.utils.IntentKeys
import com.renrorel.coterie.utils.LogUtils
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.time.Duration

/** What the space tests share: Mia's login through the password screen, waiting for the server's
 * answers, the texts and rows of a screen, and the stand-in server's state. */
object SpaceKit {

    /** Runs the main looper until [done] holds; the app's requests answer on other threads. */
    fun waitFor(millis: Long = 8000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + millis
        while (!done()) {
            if (System.currentTimeMillis() > end) return false
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        return true
    }

    /** The device is online (the app checks it before a request), and Mia logs in on the app's
     * password screen. */
    fun logIn() {
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, capabilities)
        val intent = Intent(RuntimeEnvironment.getApplication(), LoginWithPwdActivity::class.java)
            .putExtra(IntentKeys.getCodeKey, "86").putExtra(IntentKeys.getPhoneKey, "13800000001")
        val login = Robolectric.buildActivity(LoginWithPwdActivity::class.java, intent).setup().get()
        login.findViewById<EditText>(R.id.pwd).setText("secret1")
        login.findViewById<View>(R.id.login_button).performClick()
        check(waitFor { LogUtils.isLoggedIn() }) { "login failed" }
    }

    inline fun <reified T : Activity> open(vararg extras: Pair<String, Any>): T {
        val intent = Intent(RuntimeEnvironment.getApplication(), T::class.java)
        extras.forEach { (k, v) -> if (v is java.io.Serializable) intent.putExtra(k, v) }
        val activity = Robolectric.buildActivity(T::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    fun texts(activity: Activity): List<String> = Launcher.texts(activity.window.decorView)

    /** The innermost view showing [text], clicked where its row listens. */
    fun click(activity: Activity, text: String) {
        var view: View? = find(activity.window.decorView, text) ?: error("no \"$text\" on ${activity.javaClass.simpleName}")
        while (view != null && !view.hasOnClickListeners()) view = view.parent as? View
        checkNotNull(view) { "\"$text\" is not clickable" }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun find(view: View, text: String): View? = when (view) {
        is TextView -> view.takeIf { it.text?.toString() == text }
        is ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { find(view.getChildAt(it), text) }.firstOrNull()
        else -> null
    }

    /** The activity [from] started last, by class name. */
    fun started(from: Activity): String? = shadowOf(from).nextStartedActivity?.component?.className

    /** The stand-in server's state (LocalServer keeps its StubServer private). */
    val store: Store
        get() = LocalServer::class.java.getDeclaredField("server").let {
            it.isAccessible = true
            (it.get(LocalServer) as StubServer).store
        }
}
