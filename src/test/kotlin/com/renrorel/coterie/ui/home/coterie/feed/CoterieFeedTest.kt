package com.renrorel.coterie.ui.home.coterie.feed

import android.app.Activity
import android.view.View
import com.renrorel.coterie.R
import com.renrorel.coterie.start.LocalServer
import com.renrorel.coterie.ui.home.coterie.SpaceScreens.feed
import com.renrorel.coterie.ui.home.coterie.SpaceScreens.draw
import com.renrorel.coterie.ui.AppScreens
import com.renrorel.coterie.ui.home.coterie.SpaceScreens.open
import com.renrorel.coterie.ui.home.coterie.setting.CoterieUserListActivity
import com.renrorel.coterie.ui.home.coterie.setting.LabelSetActivity
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.coterie.ui.home.coterie.SpaceScreens.openGarden
import com.renrorel.coterie.ui.home.coterie.SpaceScreens.openSpace
import com.renrorel.coterie.ui.home.coterie.SpaceScreens.row
import com.renrorel.coterie.ui.home.coterie.SpaceScreens.shows
import com.renrorel.coterie.ui.home.coterie.SpaceScreens.started
import com.renrorel.coterie.ui.home.coterie.SpaceScreens.waitFor
import com.renrorel.coterie.ui.home.coterie.detail.CoterieDetailActivity
import com.renrorel.coterie.ui.home.coterie.search.CoterieSearchActivity
import com.renrorel.coterie.utils.Param
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The space home (CoterieFragment and its TopicsFragment pages) as Mia sees it after login. */
@RunWith(RobolectricTestRunner::class)
class CoterieFeedTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() = LocalServer.start()
    }

    private fun openFeed() = openGarden()

    @Test
    fun homeShowsTheSpaceAndItsTopics() {
        val home = openFeed()
        assertEquals(true, shows(home, "Garden Club"))
    }

    @Test
    fun likeOnACardTogglesTheLikeOnTheServer() {
        val home = openFeed()
        val likers = { LocalServer.store.likes["topic:t2"].orEmpty().contains("u1") }
        val before = likers()
        row(home, "Tomatoes in May")!!.findViewById<View>(R.id.likeImageLayout).performClick()
        waitFor("the like to reach the server") { likers() != before }
    }

    @Test
    fun tappingACardOpensTheTopic() {
        val home = openFeed()
        row(home, "Tomatoes in May")!!.findViewById<View>(R.id.contentLayout).performClick()
        val intent = started(home)!!
        assertEquals(CoterieDetailActivity::class.java.name, intent.component!!.className)
        assertEquals("t2", intent.getStringExtra("topic_id"))
    }

    @Test
    fun searchButtonOpensTheSpaceSearch() {
        val home = openFeed()
        feed(home).findViewById<View>(R.id.action_search).performClick()
        val intent = started(home)
        assertNotEquals(null, intent)
        assertEquals(CoterieSearchActivity::class.java.name, intent!!.component!!.className)
        assertEquals("garden", intent.getStringExtra(Param.IDENTIFIER))
    }

    @Test
    fun theMemberCountOpensTheSpacesMembers() {
        val home = openFeed()
        waitFor("the member count") { feed(home).findViewById<View>(R.id.spaceUserCount).hasOnClickListeners() }
        feed(home).findViewById<View>(R.id.spaceUserCount).performClick()
        val intent = started(home)!!
        assertEquals(CoterieUserListActivity::class.java.name, intent.component!!.className)
        val members = open(CoterieUserListActivity::class.java, intent)
        waitFor("Leo among the members") { draw(members); AppScreens.row(members.window.decorView, "Leo") != null }
    }

    @Test
    fun theLabelsLastTabOpensTheLabelEditorForTheAdmin() {
        val home = openFeed()
        val labels = { feed(home).findViewById<RecyclerView>(R.id.labelRecycleView) }
        // the pinned label Tomatoes, then the tab an admin adds labels with
        waitFor("the labels with the admin's tab") { labels().adapter?.itemCount == 2 && labels().findViewHolderForAdapterPosition(1) != null }
        labels().findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertEquals(LabelSetActivity::class.java.name, started(home)!!.component!!.className)
    }

    @Test
    fun thePinnedWholeLabelIsTheAllTab() {
        val home = openSpace("pond", "Pond Keepers", "Pump schedule")
        val labels = { feed(home).findViewById<RecyclerView>(R.id.labelRecycleView) }
        fun tab(position: Int): View {
            waitFor("tab $position") { labels().scrollToPosition(position); labels().findViewHolderForAdapterPosition(position) != null }
            return labels().findViewHolderForAdapterPosition(position)!!.itemView
        }
        // All, Logs and Questions, then the admin's tab
        waitFor("the tabs") { labels().adapter?.itemCount == 4 }
        assertEquals(true, "All" in AppScreens.texts(tab(0)))
        tab(1).performClick()
        waitFor("the Logs tab: its check-in alone") {
            AppScreens.row(feed(home), "0 check-ins") != null && AppScreens.row(feed(home), "Pump schedule") == null
        }
        tab(0).performClick()
        waitFor("the All tab: every topic") { AppScreens.row(feed(home), "Pump schedule") != null }
    }
}
