/*
 * Robolectric tests of a space's areas, run against LocalServer, which starts once for the whole
 * class. openArea is the shared route: it logs in, opens AreaListActivity for the garden, taps the
 * "Vegetables" row, checks that the intent names AreaFeedActivity, and waits for that feed to show
 * the area's topic. Further tests continue from that feed: one pins a topic through a card's menu,
 * one goes through the area's settings to its manager list. Changes to the store happen under its
 * lock.
 */
package com.renrorel.coterie.ui.home.coterie.area

import com.renrorel.coterie.ui.tap
import com.renrorel.coterie.ui.scrolledTo
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import org.robolectric.RuntimeEnvironment
import com.renrorel.coterie.R
import com.renrorel.coterie.start.LocalServer
import com.renrorel.coterie.ui.home.coterie.SpaceScreens.draw
import com.renrorel.coterie.ui.home.coterie.SpaceScreens.loginAsMia
import com.renrorel.coterie.ui.home.coterie.SpaceScreens.openSpace
import com.renrorel.coterie.ui.home.coterie.SpaceScreens.texts
import com.renrorel.coterie.ui.home.coterie.SpaceScreens.open
import com.renrorel.coterie.ui.home.coterie.SpaceScreens.row
import com.renrorel.coterie.ui.home.coterie.SpaceScreens.shows
import com.renrorel.coterie.ui.home.coterie.SpaceScreens.started
import com.renrorel.coterie.ui.home.coterie.SpaceScreens.waitFor
import com.renrorel.coterie.ui.home.coterie.area.feed.AreaFeedActivity
import com.renrorel.coterie.ui.home.coterie.area.list.AreaListActivity
import com.renrorel.coterie.ui.home.coterie.area.setting.AreaManagerListActivity
import com.renrorel.coterie.utils.IntentKeys
import com.renrorel.coterie.widget.card.CardScreens
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The areas (partitions) of a space: their list, an area's own feed, its settings and managers. */
@RunWith(RobolectricTestRunner::class)
class AreaListTest {
    companion object {
        /**
         * The server starts once per class, so every test shares one store and sees changes made
         * by earlier tests.
         */
        @BeforeClass
        @JvmStatic
        fun server() = LocalServer.start()
    }

    private fun openArea(): AreaFeedActivity {
        loginAsMia()
        val app = RuntimeEnvironment.getApplication()
        // The area list is opened straight from an intent, with the garden as its space
        // identifier.
        val list = open(AreaListActivity::class.java, Intent(app, AreaListActivity::class.java)
            .putExtra(IntentKeys.identifierKey, "garden"))
        waitFor("the area") { row(list, "Vegetables") != null }
        row(list, "Vegetables")!!.tap()
        var intent: Intent? = null
        waitFor("the area's feed to open") { started(list)?.also { intent = it } != null }
        // Checks which screen the row starts before opening it, so a wrong screen fails here.
        assertEquals(AreaFeedActivity::class.java.name, intent!!.component!!.className)
        val feed = open(AreaFeedActivity::class.java, intent!!)
        waitFor("the area's topic") { row(feed, "Tomatoes in May") != null }
        return feed
    }

    @Test
    fun listShowsTheAreasAndOpensOnesFeed() {
        // All of this test's checks are the assertion and waits inside openArea.
        openArea()
    }

    @Test
    fun theSpacesAreaRowShowsItsOneAreaAndTwoEmptyTiles() {
        // the garden's feed, once its area row is in
        val home = openSpace("garden", "Garden Club", "Vegetables")
        // the one area and two empty tiles: no "See all" on the empty ones
        assertEquals(listOf("Vegetables", "All areas", "1"), texts(row(home, "Vegetables")!!))
    }

    @Test
    fun aCardsMenuInTheAreaPinsTheTopicToIt() {
        val feed = openArea()
        val menu = CardScreens.moreOf(feed, "Tomatoes in May")
        // The area entry edit_partition appearing shows the menu has been built with the area's
        // entries, so the pin entry can be tapped.
        waitFor("the area's rows") { CardScreens.find(menu, feed.getString(R.string.edit_partition)) != null }
        CardScreens.tap(menu, feed.getString(R.string.area_set_to_top))
        waitFor("the topic pinned in its area") {
            // Pinning sets partition_notice on topic t2 of the garden, and the test reads that
            // flag under the store's lock.
            synchronized(LocalServer.store) { LocalServer.store.topic("garden", "t2").get("partition_notice")?.asBoolean == true }
        }
    }

    @Test
    fun theAreaTitleOpensItsSettingsAndThoseItsManagers() {
        val feed = openArea()
        // Mia is made a manager after the feed read the area: the settings fetch the managers again
        // and keep them in the area's cached detail, which the manager list reads
        synchronized(LocalServer.store) {
            // Adds u1 to the first area's manager ids after the feed has loaded; only a fresh
            // fetch by the settings screen can see it.
            LocalServer.store.space("garden").getAsJsonArray("partitions")[0].asJsonObject.getAsJsonArray("partition_admin_ids").add("u1")
        }
        feed.findViewById<Toolbar>(R.id.toolbar).tap()
        val settings = open(AreaSettingActivity::class.java, started(feed)!!)
        waitFor("the area's description") { shows(settings, "Beds and pots") }
        // Two avatars means the manager already seeded plus the one just added.
        waitFor("the managers' avatars") { settings.findViewById<ViewGroup>(R.id.usersLayout)?.childCount == 2 }
        // the managers' row lies below the list's end: the user swipes up to it
        (settings.findViewById<View>(R.id.usersLayout).parent as View).scrolledTo().tap()
        val intent = started(settings)!!
        assertEquals(AreaManagerListActivity::class.java.name, intent.component!!.className)
        val managers = open(AreaManagerListActivity::class.java, intent)
        // The list is drawn on every poll, because some rows set their text only while being
        // drawn.
        waitFor("Leo and Mia among the managers") { draw(managers); row(managers, "Leo") != null && row(managers, "Mia") != null }
    }
}
