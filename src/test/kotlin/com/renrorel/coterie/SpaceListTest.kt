/*
 * Logs in through Launcher and drives home's space drawer. The test taps two spaces in turn and
 * checks that the page drawn on top hides the earlier ones. It then drags one row past another and
 * checks the saved order, both on the local server and on the next launch. drawer opens the drawer
 * with the shown space's back button and returns its list, and drawn renders the whole window into
 * a bitmap for comparison.
 */
package com.renrorel.coterie

import com.renrorel.coterie.ui.tap
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import com.renrorel.coterie.model.Coterie
import com.renrorel.coterie.start.LoggedOutCase
import com.renrorel.coterie.start.Launcher
import com.renrorel.coterie.start.LocalServer
import com.renrorel.coterie.ui.AppScreens
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The user's spaces in home's drawer (SpaceListInHome): a tap switches to one, a drag changes their order. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SpaceListTest : LoggedOutCase() {
    /** The feed's toolbar button of the space shown opens the drawer (it slides in as home is drawn); gives its list of spaces. */
    private fun drawer(home: NewHomeActivity): RecyclerView {
        val wrap = home.getNavHostFragment(home.coterieTab)!!.childFragmentManager.fragments.single()
        var button: View? = null
        AppScreens.waitFor("the drawer's button") {
            // The button comes from the page whose coterie argument matches the current space.
            // waitFor repeats until it has a click listener, so the tap reaches a set-up page.
            button = wrap.childFragmentManager.fragments.lastOrNull {
                (it.arguments?.getSerializable("coterie") as? Coterie)?.identifier == home.currentIdentifier()
            }?.view?.findViewById(R.id.action_back)
            button?.hasOnClickListeners() == true
        }
        button!!.tap()
        // Runs frames so the drawer's slide-in finishes before its list is read.
        AppScreens.frames(home)
        return home.findViewById(R.id.homeSpaceList)
    }

    private fun drawn(home: NewHomeActivity) = home.window.decorView.let { window ->
        Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888).also { window.draw(Canvas(it)) }
    }

    @Test
    fun miaSwitchesSpacesByTapsAndADragOrdersThemForTheNextStart() {
        val home = Launcher.login(Launcher.launch()) as NewHomeActivity
        assertEquals("market", home.currentIdentifier())
        for ((name, identifier) in listOf("Garden Club" to "garden", "Seed Market" to "market")) {
            val list = drawer(home)
            // Drains earlier started intents, so the one read after the tap is the tap's own.
            while (AppScreens.started(home) != null) Unit
            AppScreens.row(list, name)!!.tap()
            // Hands the intent started by the tap back to home, as a relaunch of the running
            // activity would.
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(home, AppScreens.started(home))
            AppScreens.waitFor(name) { home.currentIdentifier() == identifier }
            AppScreens.frames(home) // the drawer slides shut
        }
        // Seed Market's page covers the two opened before it (activity_coterie's background): without them the window draws the same
        val pages = home.getNavHostFragment(home.coterieTab)!!.childFragmentManager.fragments.single().childFragmentManager.fragments.map { it.requireView() }
        val shown = drawn(home)
        // Hiding every page but the last must leave the bitmap unchanged, so the earlier pages add
        // no pixels.
        pages.dropLast(1).forEach { it.visibility = View.INVISIBLE }
        assertTrue(shown.sameAs(drawn(home)))
        pages.forEach { it.visibility = View.VISIBLE }

        // Seed Market pressed long and dragged past Pond Keepers
        val list = drawer(home)
        val market = AppScreens.row(list, "Seed Market")!!
        val pond = AppScreens.row(list, "Pond Keepers")!!
        val x = market.left + market.width / 2f
        val y = market.top + market.height / 2f
        // One down time serves every event, as one gesture's MotionEvents share it.
        val down = SystemClock.uptimeMillis()
        fun touch(action: Int, dx: Float) = list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x + dx, y, 0))
        touch(MotionEvent.ACTION_DOWN, 0f)
        // A second of idle holds the press long enough to start the drag.
        AppScreens.idle(1000)
        for (step in 1..10) {
            // Ten steps of a tenth each move the finger Pond Keepers' width plus 20 pixels to the
            // right, ending just past it.
            touch(MotionEvent.ACTION_MOVE, (pond.width + 20f) * step / 10)
            AppScreens.idle(20)
        }
        touch(MotionEvent.ACTION_UP, pond.width + 20f)
        val order = listOf("pond", "market", "books", "garden")
        AppScreens.waitFor("the new order on the server") {
            // Reads u1's space_order from the server store under its lock and compares it with the
            // expected ids.
            synchronized(LocalServer.store) { LocalServer.store.users.getValue("u1").get("space_order")?.asJsonArray?.map { it.asString } } == order
        }
        // Settles the server before closing, so the saved order is in place for the fresh launch.
        LocalServer.settle()

        Launcher.close()
        val next = Launcher.launch() as NewHomeActivity
        AppScreens.waitFor("the first space") { next.currentIdentifier().isNotEmpty() }
        // The fresh launch must open the first space of the saved order.
        assertEquals("pond", next.currentIdentifier())
    }
}
