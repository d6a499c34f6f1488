package com.renrorel.coterie.start

import com.renrorel.coterie.ui.tap
import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess
import com.renrorel.coterie.NewHomeActivity
import com.renrorel.coterie.R
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.server.StubServer
import com.renrorel.coterie.store.AccountStore
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The start of the app on Robolectric (not a test: `build/start.sh` runs it through JUnitCore).
 * Robolectric creates the Application of the manifest (MyApp); the launcher activity starts from
 * an ACTION_MAIN / CATEGORY_LAUNCHER intent, and each activity it starts is started in turn while
 * the main looper runs. Every screen reached is printed and saved as target/screens/NN-Name.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        var n = 0
        val home = Launcher.launch { activity -> Launcher.report(activity, ++n) }
        if (System.getProperty("start.login") != null) Launcher.login(home) { activity -> Launcher.report(activity, ++n) }
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun server() = LocalServer.start()

        @JvmStatic
        fun main(args: Array<String>) {
            // --login: the seed's user (Mia) logs in on the app's own login screens once home shows
            if ("--login" in args) System.setProperty("start.login", "true")
            // --seed FILE: the server starts from that seed instead of stubs/server/seed-example.json
            args.indexOf("--seed").takeIf { it >= 0 }?.let { System.setProperty("start.seed", args[it + 1]) }
            val result = JUnitCore.runClasses(StartApp::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}

/** The stand-in server (stubs/server) with the example seed; "coterie.server" points the app at it. */
object LocalServer {
    private var server: StubServer? = null

    /** The server's state, for a test to check what the app sent. */
    val store get() = server!!.store

    /** Starts the server, or puts its state back to [seed]'s: each test class begins from its seed. */
    fun start(seed: File = File(System.getProperty("start.seed") ?: "stubs/server/seed-example.json")) {
        server?.let { return it.reset(seed) }
        server = StubServer().also { System.setProperty("coterie.server", it.start(seed)) }
    }

    /** Runs the main looper until the app has sent nothing for half a second and each answer is handled (as a test ends). */
    fun settle() = repeat(2) {
        Launcher.idleUntil(10000) { server!!.answering.get() == 0 && System.nanoTime() - server!!.lastAnswered > 500_000_000 }
    }
}

/** The frame of a test class: the server from its seed once a class (surefire runs each class in its own JVM). */
abstract class ServerCase {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() = LocalServer.start()
    }
}

/** The frame of the tests that start from the launcher: each test starts logged out (AccountStore keeps its
 * preferences from one test to the next) and the activities it started are destroyed as it ends. */
abstract class LoggedOutCase : ServerCase() {
    @Before
    fun loggedOut() = AccountStore.logout()

    @After
    fun closeHome() = Launcher.close()
}

object Launcher {

    /** Starts the launcher activity and follows the activities it starts; returns the last one. */
    fun launch(steps: Int = 20, onScreen: (Activity) -> Unit = {}): Activity {
        val app = RuntimeEnvironment.getApplication()
        // the storage permission the splash asks for, as granted by the user
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        online()
        val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val info = app.packageManager.queryIntentActivities(main, 0).first().activityInfo
        main.setClassName(info.packageName, info.name)
        var current: Activity = start(main)
        onScreen(current)
        repeat(steps) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            val next = shadowOf(app).nextStartedActivity ?: shadowOf(current).nextStartedActivity
            if (next != null) {
                current = start(next)
                shadowOf(Looper.getMainLooper()).idle()
                onScreen(current)
            }
        }
        return current
    }

    /**
     * Logs the seed's user in as a guest does: a control that needs an account (LogUtils.needLogin)
     * opens the login screen; phone, next, password, log in. Returns home, showing the user's spaces.
     */
    fun login(home: Activity, phone: String = "13800000001", password: String = "secret1", onScreen: (Activity) -> Unit = {}): Activity {
        LogUtils.needLogin(home)
        val login = follow(home).also(onScreen)
        login.findViewById<View>(R.id.phone).tap()
        val input = follow(login).also(onScreen)
        input.findViewById<EditText>(R.id.phone_num).setText(phone)
        input.findViewById<View>(R.id.next_step_button).tap()
        val pwd = follow(input).also(onScreen)
        pwd.findViewById<EditText>(R.id.pwd).setText(password)
        pwd.findViewById<View>(R.id.login_button).tap()
        idleUntil { login.isFinishing && (home as NewHomeActivity).currentIdentifier().isNotEmpty() }
        idleUntil(3000) { false } // the space's feed loads
        onScreen(home)
        return home
    }

    /** Runs the main looper (the app's network answers come back on it) until [done] holds, for at most [ms]. */
    fun idleUntil(ms: Long = 30000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
    }

    /** Starts the next activity that [from] (or the application) starts, once it does. */
    private fun follow(from: Activity): Activity {
        var next: Intent? = null
        idleUntil { (shadowOf(from).nextStartedActivity ?: shadowOf(from.application).nextStartedActivity)?.also { next = it } != null }
        return start(checkNotNull(next) { "${from.javaClass.simpleName} started nothing" })
    }

    /** The device is on a network with internet access (the app checks it before its requests). */
    fun online() {
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, capabilities)
    }

    private val started = mutableListOf<org.robolectric.android.controller.ActivityController<Activity>>()

    private fun start(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup().also { started += it }.get()
    }

    /** [activity] paused and resumed, as Android does when a screen opened over it closes. */
    fun reshow(activity: Activity) = started.first { it.get() === activity }.pause().resume()

    /** Destroys the activities started, as a test ends. */
    fun close() {
        started.filter { !it.get().isDestroyed }.forEach { it.pause().stop().destroy() }
        started.clear()
    }

    /** Prints the screen (activity, fragments, visible texts) and saves it as a PNG. */
    fun report(activity: Activity, n: Int) {
        println("== screen $n: ${activity.javaClass.name}")
        (activity as? FragmentActivity)?.supportFragmentManager?.fragments?.forEach { printFragment(it, "  ") }
        val decor = activity.window.decorView
        val width = decor.width.takeIf { it > 0 } ?: 1080
        val height = decor.height.takeIf { it > 0 } ?: 1920
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        // drawn first: some views set their text as they draw (EndImageTextView, members' names)
        decor.draw(Canvas(bitmap))
        texts(decor).forEach { println("  text: $it") }
        val file = File("target/screens/%02d-%s.png".format(n, activity.javaClass.simpleName))
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  saved: ${file.path}")
    }

    private fun printFragment(fragment: Fragment, indent: String) {
        println("${indent}fragment: ${fragment.javaClass.name}${if (fragment.isHidden) " (hidden)" else ""}")
        fragment.childFragmentManager.fragments.forEach { printFragment(it, "$indent  ") }
    }

    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
