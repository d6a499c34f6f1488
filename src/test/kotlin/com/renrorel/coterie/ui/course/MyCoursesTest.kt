/*
 * Adds two courses to the books space, only the first bought by u1, then opens home on that space,
 * its side drawer and the drawer's course row. It checks that the screen this starts lists the
 * bought course and not the other one.
 */
package com.renrorel.coterie.ui.course

import com.renrorel.coterie.ui.tap
import android.view.View
import com.google.gson.JsonParser
import com.renrorel.coterie.NavigationHostActivity
import com.renrorel.coterie.NewHomeActivity
import com.renrorel.coterie.R
import com.renrorel.coterie.model.Coterie
import com.renrorel.coterie.start.ServerCase
import com.renrorel.coterie.ui.me.MeScreens.loginAsMia
import com.renrorel.coterie.ui.me.MeScreens.open
import com.renrorel.coterie.ui.me.MeScreens.row
import com.renrorel.coterie.ui.me.MeScreens.started
import com.renrorel.coterie.ui.me.MeScreens.store
import com.renrorel.coterie.ui.me.MeScreens.waitFor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** "My courses" of a space's side page (MyCourseFragment): the courses the member has, not the others. */
@RunWith(RobolectricTestRunner::class)
class MyCoursesTest : ServerCase() {
    @Test
    fun mySpacesSidePageListsOnlyTheCoursesIHave() {
        // the reading circle, where Mia is a member, sells two courses; she has the first
        synchronized(store) {
            // The buyers value is raw JSON text placed straight into the course template.
            for ((id, title, buyers) in listOf(Triple("c8", "Reading slowly", """["u1"]"""), Triple("c9", "Reading fast", "[]"))) {
                store.courses += JsonParser.parseString("""{"id": "$id", "space": "books", "courseTitle": "$title", "chargeMode": 0,
                    "sellStatus": 1, "member": "u2", "buyers": $buyers}""").asJsonObject
            }
        }
        loginAsMia()
        val controller = Robolectric.buildActivity(NewHomeActivity::class.java).setup()
        val home = controller.get()
        NewHomeActivity.openSpace(home, Coterie().apply { identifier = "books"; name = "Reading Circle" })
        // openSpace starts an intent; newIntent hands it back to the same home activity, which
        // then shows the space.
        controller.newIntent(started(home))
        // single() fails the test unless the coterie tab's host holds exactly one fragment.
        val wrap = home.getNavHostFragment(home.coterieTab)!!.childFragmentManager.fragments.single()
        fun space() = wrap.childFragmentManager.fragments.lastOrNull { (it.arguments?.getSerializable("coterie") as? Coterie)?.identifier == "books" }
        var button: View? = null
        // The loop both captures the button and waits until it has a click listener, so the tap is
        // not lost.
        waitFor("the side page's button") { button = space()?.view?.findViewById(R.id.action_back); button?.hasOnClickListeners() == true }
        button!!.tap()
        // Frames are run so that the drawer's slide completes before its page is read.
        com.renrorel.coterie.ui.AppScreens.frames(home) // the drawer slides in
        val page = home.supportFragmentManager.findFragmentById(R.id.homeDrawerPage)!!.requireView()
        val title = home.getString(R.string.me_course)
        waitFor("the my-courses row") { row(page, title) != null }
        var item = row(page, title)
        // row gives the matched view, which may not be the clickable one, so this climbs parents
        // until one has a listener, or ends at null.
        while (item != null && !item.hasOnClickListeners()) item = item.parent as? View
        item!!.tap()
        val intent = started(home)!!
        assertEquals(R.navigation.nav_my_course_graph, intent.getIntExtra("nav_graph", 0))
        val mine = open(NavigationHostActivity::class.java, intent)
        waitFor("Mia's course") { row(mine, "Reading slowly") != null }
        // The course without u1 among its buyers must be missing from the list.
        assertEquals(null, row(mine, "Reading fast"))
        controller.pause().stop().destroy()
    }
}
