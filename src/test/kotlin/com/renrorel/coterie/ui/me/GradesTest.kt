/*
 * Checks the grades screen of the garden space and the screens reached from it: the grade rule
 * levels, and a reward record added to the store. It also checks the reward records screen of a
 * space with no cached copy while the device is offline. Each next screen is opened from the
 * intent the previous one started, and rows are found by their text. The reward test writes its
 * record into Mia's garden membership before the grades screen is opened.
 */
package com.renrorel.coterie.ui.me

import com.renrorel.coterie.ui.tap
import android.content.Intent
import android.net.ConnectivityManager
import android.widget.ImageButton
import android.widget.TextView
import android.view.View
import androidx.appcompat.widget.Toolbar
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.R
import com.renrorel.coterie.db.cache.feed.FeedCacheDatabase
import com.renrorel.coterie.start.LocalServer
import com.renrorel.coterie.ui.home.coterie.SpaceScreens.openGarden
import com.renrorel.coterie.ui.home.coterie.grades.MyGradesActivity
import com.renrorel.coterie.ui.me.MeScreens.app
import com.renrorel.coterie.ui.me.MeScreens.open
import com.renrorel.coterie.ui.me.MeScreens.row
import com.renrorel.coterie.ui.me.MeScreens.started
import com.renrorel.coterie.ui.me.MeScreens.store
import com.renrorel.coterie.ui.me.MeScreens.waitFor
import com.renrorel.coterie.utils.Param
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Mia's grades in the garden (MyGradesActivity): the grade rule and her reward records. */
@RunWith(RobolectricTestRunner::class)
class GradesTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() = LocalServer.start()
    }

    /**
     * Opens garden first, then the grades screen for it, named by the identifier extra.
     */
    private fun grades(): MyGradesActivity {
        openGarden()
        return open(MyGradesActivity::class.java, Intent(app, MyGradesActivity::class.java).putExtra("identifier", "garden"))
    }

    @Test
    fun theGradeRuleListsTheLevelsOfTheSpace() {
        val screen = grades()
        var next: Intent? = null
        waitFor("the grade rule") {
            // The header is tapped again on each check until a screen is started.
            screen.findViewById<View>(R.id.appBarLayout).tap()
            started(screen)?.also { next = it } != null
        }
        assertEquals(GradeRuleActivity::class.java.name, next!!.component!!.className)
        val rule = open(GradeRuleActivity::class.java, next!!)
        // each level shows the exp it needs (the seed: 0, 50, 100)
        waitFor("the levels") { row(rule, "50") != null && row(rule, "100") != null }
    }

    @Test
    fun theRewardRecordsShowWhatWasGained() {
        synchronized(store) {
            // Adds one reward record under Mia's (u1) garden membership; its rule name is the text
            // searched for on the records screen.
            store.members.getValue("garden").getValue("u1").add("rewards", JsonArray().apply {
                add(JsonObject().apply { addProperty("rule_name", "Daily sign-in"); addProperty("created_ts", 1700000000); addProperty("experiences", "5"); addProperty("coins", "1") })
            })
        }
        val screen = grades()
        // The toolbar's first menu item starts the reward records screen.
        screen.findViewById<Toolbar>(R.id.toolbar).menu.getItem(0).let { screen.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(it.itemId, 0) }
        val next = started(screen)!!
        assertEquals(RewardRecordActivity::class.java.name, next.component!!.className)
        val records = open(RewardRecordActivity::class.java, next)
        waitFor("the record") { row(records, "Daily sign-in") != null }
    }

    @Test
    fun theRewardRecordsOfASpaceNotKeptOnTheDeviceStillHaveTheirTitleAndWayBack() {
        MeScreens.loginAsMia()
        // the device keeps no copy of the space, and offline its details can't be had
        CoterieStore.clearCache()
        waitFor("the space's cache cleared") {
            var cached = true // Room reads off the main thread
            kotlin.concurrent.thread { cached = FeedCacheDatabase.getInstance().coterieCacheDao().getCoterieCache("books") != null }.join()
            !cached
        }
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // Giving the active network empty capabilities leaves it without internet, so the space's
        // details can't be loaded.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance())
        val records = open(RewardRecordActivity::class.java, Intent(app, RewardRecordActivity::class.java).putExtra(Param.IDENTIFIER, "books"))
        // The title must still be the reward string, even with no cached space and no network.
        assertEquals(app.getString(R.string.reward_incentives), records.findViewById<TextView>(R.id.midTitle).text.toString())
        val toolbar = records.findViewById<Toolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.tap()
        assertTrue(records.isFinishing)
    }
}
