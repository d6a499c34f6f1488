package com.renrorel.coterie.ui.me

import com.renrorel.coterie.NavigationHostActivity
import com.renrorel.coterie.R
import com.renrorel.coterie.start.LocalServer
import com.renrorel.coterie.ui.home.coterie.detail.CoterieDetailActivity
import com.renrorel.coterie.ui.me.MeScreens.loginAsMia
import com.renrorel.coterie.ui.me.MeScreens.open
import com.renrorel.coterie.ui.me.MeScreens.started
import com.renrorel.coterie.ui.me.MeScreens.waitFor
import com.renrorel.coterie.widget.card.DeeplinkHandler
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's links (DeeplinkHandler, as cards, notifications and pushes hand them on). */
@RunWith(RobolectricTestRunner::class)
class DeeplinkTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() = LocalServer.start()
    }

    private fun follow(link: String): android.content.Intent {
        loginAsMia()
        val from = open(MeActivity::class.java)
        DeeplinkHandler(from).handleDeepLink("circles://com.renrorel.circles/$link")
        var intent: android.content.Intent? = null
        waitFor("the screen of $link") { started(from)?.also { intent = it } != null }
        return intent!!
    }

    @Test
    fun aTopicLinkOpensTheTopicOfItsSpace() {
        val intent = follow("topic?identifier=garden&topic=t2")
        assertEquals(CoterieDetailActivity::class.java.name, intent.component!!.className)
        assertEquals("t2", intent.getStringExtra("topic_id"))
    }

    @Test
    fun aCourseLinkOpensTheCourse() {
        val intent = follow("course?identifier=garden&course=c1")
        assertEquals(NavigationHostActivity::class.java.name, intent.component!!.className)
        assertEquals(R.navigation.nav_course_detail_graph, intent.getIntExtra("nav_graph", 0))
    }

    @Test
    fun aBillsLinkOpensTheBills() {
        assertEquals(MyBillActivity::class.java.name, follow("bills").component!!.className)
    }
}
