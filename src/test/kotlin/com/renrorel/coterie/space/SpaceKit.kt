package com.renrorel.coterie.space

import com.renrorel.coterie.ui.tap
import com.renrorel.coterie.ui.scrolledTo
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import com.renrorel.coterie.R
import com.renrorel.coterie.server.Store
import com.renrorel.coterie.start.Launcher
import com.renrorel.coterie.ui.AppScreens
import com.renrorel.coterie.start.LocalServer
import com.renrorel.coterie.start.ServerCase
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** What the space tests share: Mia's login through the password screen, waiting for the server's
 * answers, the texts and rows of a screen, and the stand-in server's state. */
object SpaceKit {

    /** Runs the main looper until [done] holds; the app's requests answer on other threads. */
    fun waitFor(millis: Long = 30000, done: () -> Boolean): Boolean {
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
        Launcher.online()
        val login = AppScreens.passwordLogin("13800000001", "secret1")
        check(waitFor { login.isFinishing }) { "login failed" }
    }

    inline fun <reified T : Activity> open(vararg extras: Pair<String, Any>): T {
        val intent = Intent(RuntimeEnvironment.getApplication(), T::class.java)
        extras.forEach { (k, v) -> if (v is java.io.Serializable) intent.putExtra(k, v) }
        val activity = Robolectric.buildActivity(T::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    val app get() = RuntimeEnvironment.getApplication()

    /** Opens a screen the way the app does: [start] is its launcher, called from a plain host
     * screen; returns the screen it started. */
    fun launch(start: (Activity) -> Unit): Activity {
        val controller = Robolectric.buildActivity(androidx.appcompat.app.AppCompatActivity::class.java)
        val host = controller.get().apply { setTheme(R.style.AppTheme) }
        controller.setup()
        start(host)
        return follow(host)
    }

    /** The screen [from] started last, built and shown. */
    fun follow(from: Activity): Activity {
        waitFor { shadowOf(from).peekNextStartedActivity() != null }
        val intent = checkNotNull(shadowOf(from).nextStartedActivity) { "${from.javaClass.simpleName} started nothing" }
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup().get().also { shadowOf(Looper.getMainLooper()).idle() }
    }

    /** Hands the result that [screen] finished with back to [caller], which started it for one. */
    fun returnResult(screen: Activity, caller: Activity) {
        val s = shadowOf(screen)
        val request = shadowOf(caller).nextStartedActivityForResult
        shadowOf(caller).receiveResult(request?.intent ?: screen.intent, s.resultCode, s.resultIntent)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The toolbar's first menu item, tapped. */
    fun menu(activity: Activity) {
        val toolbar = activity.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar)
        toolbar.menu.performIdentifierAction(toolbar.menu.getItem(0).itemId, 0)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The view [id] in the list row that shows [text], clicked. */
    fun clickIn(activity: Activity, text: String, id: Int) {
        var row: View? = find(activity.window.decorView, text) ?: error("no \"$text\"")
        while (row != null && row.findViewById<View>(id) == null) row = row.parent as? View
        checkNotNull(row?.findViewById<View>(id)).scrolledTo().tap()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Waits until [activity] shows a text holding [text]; fails with what it shows. */
    fun expect(activity: Activity, text: String) =
        check(waitFor { drawn(activity); texts(activity).any { text in it } }) { "no \"$text\" on ${activity.javaClass.simpleName}: ${texts(activity)} " +
            all(activity.window.decorView).filterIsInstance<androidx.recyclerview.widget.RecyclerView>().map { "${it.adapter?.itemCount}/${it.childCount}/${it.height}" } }

    /** The first view of type [T] under [view]. */
    inline fun <reified T : View> first(view: View): T = checkNotNull(all(view).filterIsInstance<T>().firstOrNull()) { "no ${T::class.simpleName}" }

    fun all(view: View): List<View> = listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())

    /** Draws the screen once: some views (EndImageTextView) set their text while drawing. */
    fun drawn(activity: Activity) = activity.window.decorView.let { v ->
        if (v.width > 0) v.draw(android.graphics.Canvas(android.graphics.Bitmap.createBitmap(v.width, v.height, android.graphics.Bitmap.Config.ARGB_8888)))
    }

    fun texts(activity: Activity): List<String> = Launcher.texts(activity.window.decorView)

    /** The innermost view showing [text] (on the screen or in a dialog it shows), clicked where its row listens,
     * scrolled to first as a user swipes. */
    fun click(activity: Activity, text: String) {
        shadowOf(Looper.getMainLooper()).idle()
        val dialogs = (activity as? androidx.fragment.app.FragmentActivity)?.supportFragmentManager?.let { dialogs(it) }.orEmpty()
        var view: View? = (dialogs + activity.window.decorView).firstNotNullOfOrNull { find(it, text) } ?: scrollTo(activity, text)
            ?: error("no \"$text\" on ${activity.javaClass.simpleName}")
        while (view != null && !view.hasOnClickListeners()) view = view.parent as? View
        checkNotNull(view) { "\"$text\" is not clickable" }.scrolledTo().tap()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The windows of the dialogs shown by the fragments of [fm] and of their child fragments. */
    private fun dialogs(fm: androidx.fragment.app.FragmentManager): List<View> = fm.fragments.flatMap { f ->
        listOfNotNull((f as? androidx.fragment.app.DialogFragment)?.dialog?.window?.decorView) + (if (f.isAdded) dialogs(f.childFragmentManager) else emptyList())
    }

    /** Scrolls the screen's lists row by row until one shows [text]. */
    fun scrollTo(activity: Activity, text: String): View? {
        for (list in all(activity.window.decorView).filterIsInstance<androidx.recyclerview.widget.RecyclerView>()) {
            for (i in 0 until (list.adapter?.itemCount ?: 0)) {
                list.scrollToPosition(i)
                shadowOf(Looper.getMainLooper()).idle()
                list.measure(View.MeasureSpec.makeMeasureSpec(list.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(list.height, View.MeasureSpec.EXACTLY))
                list.layout(list.left, list.top, list.right, list.bottom)
                find(list, text)?.let { return it }
            }
        }
        return null
    }

    private fun find(view: View, text: String): View? = when (view) {
        is TextView -> view.takeIf { it.text?.toString() == text }
        is ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { find(view.getChildAt(it), text) }.firstOrNull()
        else -> null
    }

    /** The activity [from] started last, by class name. */
    fun started(from: Activity): String? = shadowOf(from).nextStartedActivity?.component?.className

    /** The activity [from] starts once the server answered, by class name. */
    fun awaitStarted(from: Activity): String? {
        var name: String? = null
        waitFor { started(from)?.also { name = it } != null }
        return name
    }

    /** Puts "garden" (its settings, members, check-ins) and the lives back as the seed has them, and
     * drops the app's cached spaces, for the tests that run after a test that changed them. */
    fun reset() {
        LocalServer.settle() // a late answer would land in the next test
        val seed = Store(com.google.gson.JsonParser.parseString(java.io.File("stubs/server/seed-example.json").readText()).asJsonObject)
        synchronized(store) {
            store.spaces["garden"] = seed.spaces.getValue("garden")
            store.members["garden"] = seed.members.getValue("garden")
            store.lives.clear()
            store.lives += seed.lives
        }
        com.renrorel.coterie.CoterieStore.clearCache()
    }

    /** The stand-in server's state. */
    val store: Store
        get() = LocalServer.store
}

/** The frame of the space tests: the server's seed once a class, Mia logged in before each test. */
abstract class SpaceLoggedIn : ServerCase() {
    @Before
    fun logIn() = SpaceKit.logIn()
}

/** The frame of the space tests that change "garden": "garden" and the lives put back after each test. */
abstract class SpaceCase : SpaceLoggedIn() {
    @After
    fun reset() = SpaceKit.reset()
}
