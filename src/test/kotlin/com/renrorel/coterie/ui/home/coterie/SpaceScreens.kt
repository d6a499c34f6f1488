package com.renrorel.coterie.ui.home.coterie

import com.renrorel.coterie.ui.AppScreens
import com.renrorel.coterie.start.Launcher
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.coterie.NewHomeActivity
import com.renrorel.coterie.model.Coterie
import org.robolectric.Robolectric

/** What the tests of the space screens share: Mia's login through the password screen, waiting
 * for the app's network answers on the main looper, and finding list rows by their text. */
object SpaceScreens {

    fun loginAsMia() {
        // the device is online: its network reaches the internet (NetworkUtils.isConnected)
        Launcher.online()
        AppScreens.loginAsMia()
    }

    /** Home with the garden opened in it, as the space list opens a space (Mia logged in). */
    fun openGarden(): NewHomeActivity = openSpace("garden", "Garden Club", "Tomatoes in May")

    /** Home with Mia's space [identifier] opened in it, its feed showing [topic]. */
    fun openSpace(identifier: String, name: String, topic: String): NewHomeActivity {
        loginAsMia()
        val controller = Robolectric.buildActivity(NewHomeActivity::class.java).setup()
        val home = controller.get()
        // home first shows Mia's first space, then the one she opens
        waitFor("the first space") { home.currentIdentifier().isNotEmpty() }
        NewHomeActivity.openSpace(home, Coterie().apply { this.identifier = identifier; this.name = name })
        controller.newIntent(started(home))
        waitFor("the $identifier feed") { home.currentIdentifier() == identifier && row(home, topic) != null }
        return home
    }

    /** Scrolls each shown list to its last row (a long topic card leaves later rows unlaid). */
    fun scrollDown(activity: Activity) {
        fun each(view: View) {
            if (view is RecyclerView) view.scrollToPosition((view.adapter?.itemCount ?: 1) - 1)
            if (view is ViewGroup) for (i in 0 until view.childCount) each(view.getChildAt(i))
        }
        each(activity.window.decorView)
        idle()
    }

    fun <T : Activity> open(type: Class<T>, intent: Intent): T = AppScreens.open(type, intent)

    fun started(from: Activity): Intent? = AppScreens.started(from)

    fun idle(ms: Long = 100) = AppScreens.idle(ms)

    fun waitFor(what: String, timeoutMs: Long = 30000, done: () -> Boolean) = AppScreens.waitFor(what, timeoutMs, done)

    fun texts(view: View) = AppScreens.texts(view)

    fun shows(activity: Activity, text: String) = AppScreens.shows(activity, text)

    /** The last shown row of a list that holds [text]. */
    fun row(activity: Activity, text: String): View? = rowIn(activity.window.decorView, text)

    /** The feed of the space home shows now (the one opened before stays below it). */
    fun feed(home: NewHomeActivity): View =
        home.getNavHostFragment(home.coterieTab)!!.childFragmentManager.fragments.single().childFragmentManager.fragments.last().requireView()

    /** Draws the screen once, as shown: some views (EndImageTextView) set their text while drawn. */
    fun draw(activity: Activity) {
        val decor = activity.window.decorView
        if (decor.width > 0 && decor.height > 0) decor.draw(Canvas(Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)))
    }

    private fun rowIn(view: View, text: String): View? {
        if (view.visibility != View.VISIBLE) return null
        if (view is RecyclerView) {
            // the last one: a topic card above also shows its latest comments
            (view.childCount - 1 downTo 0).map { view.getChildAt(it) }
                .firstOrNull { child -> texts(child).any { text in it } }?.let { return it }
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) rowIn(view.getChildAt(i), text)?.let { return it }
        return null
    }
}
