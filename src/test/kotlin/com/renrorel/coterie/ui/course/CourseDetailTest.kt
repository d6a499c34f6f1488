/*
 * Checks a course's detail screen, opened through the course navigation graph in
 * NavigationHostActivity. openCourse logs Mia in, loads "garden" into the cache, opens the graph
 * with the space and the course id, and waits for the course's title. The tests then tap the buy
 * bar, the share button, a rating's delete or a lesson. Outcomes are read from the server's store
 * under its lock. Tests that change seeded courses put them back: the free course's buyers are
 * cleared first, and the deleted ratings are restored from a deep copy.
 */
package com.renrorel.coterie.ui.course

import com.renrorel.coterie.ui.tap
import android.view.View
import com.renrorel.coterie.NavigationHostActivity
import com.renrorel.coterie.R
import com.renrorel.coterie.server.string
import com.renrorel.coterie.start.LocalServer
import com.renrorel.coterie.ui.me.MeScreens.loginAsMia
import com.renrorel.coterie.ui.me.MeScreens.openGraph
import com.renrorel.coterie.ui.me.MeScreens.shows
import com.renrorel.coterie.ui.me.MeScreens.started
import com.renrorel.coterie.ui.me.MeScreens.store
import com.renrorel.coterie.ui.me.MeScreens.waitFor
import com.renrorel.coterie.ui.me.MeScreens.row
import com.renrorel.coterie.ui.me.MeScreens.shareToChat
import com.renrorel.coterie.widget.share.ShareToXActivity
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A course of the garden's courses (CourseDetailFragment, opened as CourseNavigator opens it). */
@RunWith(RobolectricTestRunner::class)
class CourseDetailTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() = LocalServer.start()
    }

    private fun openCourse(id: String, title: String): NavigationHostActivity {
        loginAsMia()
        // the space was entered on the way to its course
        com.renrorel.coterie.CoterieStore.loadCoterie("garden") {}
        waitFor("the space") { com.renrorel.coterie.CoterieStore.getCoterie("garden") != null }
        // CourseDetailFragmentArgs carries the space identifier and the course id as the graph's
        // start arguments.
        val screen = openGraph(R.navigation.nav_course_detail_graph, CourseDetailFragmentArgs("garden", id).toBundle())
        waitFor("the course") { shows(screen, title) }
        return screen
    }

    /**
     * Returns the ids in a course's buyers array, or an empty list when the course has no such
     * array.
     */
    private fun buyers(id: String) = synchronized(store) {
        store.courses.first { it.string("id") == id }.getAsJsonArray("buyers")?.map { it.asString }.orEmpty()
    }

    @Test
    fun aFreeCourseIsJoinedFromItsBuyBar() {
        // Removing buyers first means Mia can't already own c1 from an earlier run, so the tap
        // must be what makes her join.
        synchronized(store) { store.courses.first { it.string("id") == "c1" }.remove("buyers") }
        val screen = openCourse("c1", "Balcony gardening")
        assertEquals(true, shows(screen, "Grow herbs in small pots"))
        screen.findViewById<View>(R.id.llBuy).tap()
        // A free course is joined directly, so Mia's id, u1, lands among the buyers.
        waitFor("Mia among the buyers") { "u1" in buyers("c1") }
    }

    @Test
    fun aPaidCourseOpensThePurchase() {
        val screen = openCourse("c2", "Pruning roses")
        screen.findViewById<View>(R.id.llBuy).tap()
        // A paid course starts another navigation host whose nav_graph extra names the buying
        // graph; 0 is the default when the extra is missing. The buyers stay empty because nothing
        // was paid.
        assertEquals(R.navigation.nav_buy_course, started(screen)!!.getIntExtra("nav_graph", 0))
        assertEquals(emptyList<String>(), buyers("c2"))
    }

    @Test
    fun thePurchaseOrdersAPaymentThatStaysUnpaid() {
        val screen = openCourse("c2", "Pruning roses")
        screen.findViewById<View>(R.id.llBuy).tap()
        val buy = com.renrorel.coterie.ui.me.MeScreens.open(NavigationHostActivity::class.java, started(screen)!!)
        waitFor("the course to buy") { shows(buy, "When and where to cut") }
        buy.findViewById<View>(R.id.confirmPay).tap()
        // the payment stand-in answers unpaid: the screen closes and the course stays unbought
        waitFor("the payment's answer") { buy.isFinishing }
        assertEquals(emptyList<String>(), buyers("c2"))
    }

    @Test
    fun theShareSheetSendsTheCourseToAChat() {
        val screen = openCourse("c2", "Pruning roses")
        val share = screen.findViewById<View>(R.id.ivShare)
        waitFor("the share button") { share.visibility == View.VISIBLE }
        // shareToChat drives the share sheet from the button, and the intent it gives back must
        // open ShareToXActivity.
        val send = shareToChat(screen, share)!!
        assertEquals(ShareToXActivity::class.java.name, send.component!!.className)
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "h2000dp") // the list below the course's header
    fun myRatingIsDeletedOnceConfirmed() {
        val c1 = synchronized(store) { store.courses.first { it.string("id") == "c1" } }
        // A deep copy is kept before the screen opens, because the delete changes the array in the
        // store.
        val before = synchronized(store) { c1.getAsJsonArray("ratings").deepCopy() }
        val screen = openCourse("c1", "Balcony gardening")
        // an admin of the space deletes ratings
        waitFor("Mia's rating and its delete") { row(screen, "Clear and short")?.findViewById<View>(R.id.tvDelete)?.visibility == View.VISIBLE }
        row(screen, "Clear and short")!!.findViewById<View>(R.id.tvDelete).tap()
        // Confirms the dialog with the button labelled with the app's delete text.
        com.renrorel.coterie.space.SpaceKit.click(screen, screen.getString(R.string.delete))
        waitFor("the rating gone") { row(screen, "Clear and short") == null }
        // Asserts that no ratings are left and, in the same locked step, puts the saved copy back
        // for later tests.
        assertEquals(0, synchronized(store) { c1.getAsJsonArray("ratings").size().also { c1.add("ratings", before) } })
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "h2000dp")
    fun aLessonOfTheListOpensOnTheLessonScreen() {
        val screen = openCourse("c1", "Balcony gardening")
        waitFor("the lesson row") { row(screen, "Watering") != null }
        row(screen, "Watering")!!.tap()
        // The lesson opens in the spinner host activity, built from the intent that the row's tap
        // started.
        val lesson = com.renrorel.coterie.ui.me.MeScreens.open(com.renrorel.coterie.NavigationHostWithSpinActivity::class.java, started(screen)!!)
        // the lesson screen shows the lesson once its course is known too (its header names the course)
        waitFor("the lesson shown") { shows(lesson, "Watering") && shows(lesson, "Balcony gardening") }
    }
}
