package com.renrorel.coterie.ui.course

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
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.coterie.proxy.ShareTo
import com.renrorel.coterie.widget.ShareTopicDialog
import com.renrorel.coterie.widget.share.ShareToXActivity
import org.junit.Assert.assertEquals
import org.robolectric.shadows.ShadowDialog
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
        val screen = openGraph(R.navigation.nav_course_detail_graph, CourseDetailFragmentArgs("garden", id).toBundle())
        waitFor("the course") { shows(screen, title) }
        return screen
    }

    private fun buyers(id: String) = synchronized(store) {
        store.courses.first { it.string("id") == id }.getAsJsonArray("buyers")?.map { it.asString }.orEmpty()
    }

    @Test
    fun aFreeCourseIsJoinedFromItsBuyBar() {
        synchronized(store) { store.courses.first { it.string("id") == "c1" }.remove("buyers") }
        val screen = openCourse("c1", "Balcony gardening")
        assertEquals(true, shows(screen, "Grow herbs in small pots"))
        screen.findViewById<View>(R.id.llBuy).performClick()
        waitFor("Mia among the buyers") { "u1" in buyers("c1") }
    }

    @Test
    fun aPaidCourseOpensThePurchase() {
        val screen = openCourse("c2", "Pruning roses")
        screen.findViewById<View>(R.id.llBuy).performClick()
        assertEquals(R.navigation.nav_buy_course, started(screen)!!.getIntExtra("nav_graph", 0))
        assertEquals(emptyList<String>(), buyers("c2"))
    }

}
