package com.renrorel.coterie.ui.home.coterie.area

import android.content.Intent
import org.robolectric.RuntimeEnvironment
import com.renrorel.coterie.start.LocalServer
import com.renrorel.coterie.ui.home.coterie.SpaceScreens.loginAsMia
import com.renrorel.coterie.ui.home.coterie.SpaceScreens.open
import com.renrorel.coterie.ui.home.coterie.SpaceScreens.row
import com.renrorel.coterie.ui.home.coterie.SpaceScreens.started
import com.renrorel.coterie.ui.home.coterie.SpaceScreens.waitFor
import com.renrorel.coterie.ui.home.coterie.area.feed.AreaFeedActivity
import com.renrorel.coterie.ui.home.coterie.area.list.AreaListActivity
import com.renrorel.coterie.utils.IntentKeys
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The areas (partitions) of a space: their list, and an area's own feed. */
@RunWith(RobolectricTestRunner::class)
class AreaListTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() = LocalServer.start()
    }

    @Test
    fun listShowsTheAreasAndOpensOnesFeed() {
        loginAsMia()
        val app = RuntimeEnvironment.getApplication()
        val list = open(AreaListActivity::class.java, Intent(app, AreaListActivity::class.java)
            .putExtra(IntentKeys.identifierKey, "garden"))
        waitFor("the area") { row(list, "Vegetables") != null }
        row(list, "Vegetables")!!.performClick()
        var intent: Intent? = null
        waitFor("the area's feed to open") { started(list)?.also { intent = it } != null }
        assertEquals(AreaFeedActivity::class.java.name, intent!!.component!!.className)
        val feed = open(AreaFeedActivity::class.java, intent!!)
        waitFor("the area's topic") { row(feed, "Tomatoes in May") != null }
    }
}
