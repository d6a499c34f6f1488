/*
 * Drives the garden space's grades screen under Robolectric against a local server that is started
 * once for the whole class. Each test reaches the screen through openGrades, which taps the level
 * area of the garden feed, checks that the started intent names the garden and opens the activity
 * from that intent. The tests then poll with waitFor until the expected text or view appears,
 * because the numbers arrive from the server after the screen opens. One test changes Mia's
 * experience in the server's store and restores it in a finally block, since the other tests read
 * the same store.
 */
package com.renrorel.coterie.ui.home.coterie.grades

import com.renrorel.coterie.ui.tap
import com.renrorel.coterie.ui.scrolledTo
import com.renrorel.coterie.ui.AppScreens
import com.renrorel.coterie.widget.card.CardScreens
import com.flyco.tablayout.SlidingTabLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import android.view.View
import android.widget.TextView
import com.renrorel.coterie.widget.GradeView
import com.renrorel.coterie.R
import com.renrorel.coterie.start.LocalServer
import com.renrorel.coterie.ui.home.coterie.SpaceScreens.feed
import com.renrorel.coterie.ui.home.coterie.SpaceScreens.openGarden
import com.renrorel.coterie.ui.home.coterie.SpaceScreens.started
import com.renrorel.coterie.ui.home.coterie.SpaceScreens.texts
import com.renrorel.coterie.ui.home.coterie.SpaceScreens.open
import com.renrorel.coterie.ui.home.coterie.SpaceScreens.row
import com.renrorel.coterie.ui.home.coterie.SpaceScreens.draw
import com.renrorel.coterie.ui.home.coterie.SpaceScreens.scrollDown
import androidx.viewpager.widget.ViewPager
import com.renrorel.coterie.ui.home.coterie.setting.MemberDetailActivity
import com.renrorel.coterie.ui.home.coterie.SpaceScreens.shows
import com.renrorel.coterie.ui.home.coterie.SpaceScreens.waitFor
import com.renrorel.coterie.utils.IntentKeys
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** My grades in a space: the level reached by the experience the server counts. */
@RunWith(RobolectricTestRunner::class)
class MyGradesTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() = LocalServer.start()
    }

    /**
     * The intent comes from what the feed actually started rather than being built by hand, so the
     * grades screen gets the extras the app itself passes; the assert fails early if the tap aimed
     * at another space.
     */
    private fun openGrades(): MyGradesActivity {
        val home = openGarden()
        feed(home).findViewById<View>(R.id.userLevelLayout).tap()
        val intent = started(home)!!
        assertEquals("garden", intent.getStringExtra(IntentKeys.identifier))
        return open(MyGradesActivity::class.java, intent)
    }

    @Test
    fun showsMyExperienceAndTheLevelsOfTheSpace() {
        val grades = openGrades()
        // The experience is polled because it is filled in from the server's answer; 120 is the
        // value the store holds for Mia in the garden.
        waitFor("Mia's experience") { grades.findViewById<TextView>(R.id.exp).text.toString() == "120" }
        val levels = texts(grades.findViewById<GradeView>(R.id.gradeView))
        // Keeping only the all-digit texts drops level names and hints from the grade view and
        // leaves the thresholds, here 0, 50 and 100 in that order.
        assertEquals(listOf("0", "50", "100"), levels.filter { it.all(Char::isDigit) })
        // the top level reached: no experience left to gain
        assertEquals(false, levels.any { "to the next level" in it })
    }

    @Test
    fun belowTheTopLevelTheHintTellsTheExperienceStillNeeded() {
        // The member object is fetched once and changed in place, so the server answers with the
        // new value; getValue fails at once if the garden or Mia is missing from the store.
        val mia = LocalServer.store.members.getValue("garden").getValue("u1")
        synchronized(LocalServer.store) { mia.addProperty("experiences", 60) }
        try {
            val grades = openGrades()
            // With 60 experience and the next threshold at 100, the hint must ask for 100 − 60 =
            // 40 more.
            waitFor("the hint") { shows(grades, "40 more experience to the next level") }
        } finally {
            // The finally puts 120 back even when waitFor fails, so the other tests still find Mia
            // at the top level.
            synchronized(LocalServer.store) { mia.addProperty("experiences", 120) }
        }
    }

    @Test
    fun theFirstTabListsHowExperienceIsEarned() {
        val grades = openGrades()
        // The first tab is shown without a tap, and its rule rows appear once their list has
        // loaded.
        waitFor("the check-in rule") { row(grades, "Check in") != null }
    }

    @Test
    fun theRankTabsTotalTabListsTheMembersWithTheirExperience() {
        val grades = openGrades()
        // The tab titles come from the pager's pages, so nothing can be tapped before the adapter
        // is set.
        waitFor("the tabs") { grades.findViewById<ViewPager>(R.id.viewPager).adapter != null }
        // the screen drawn as it shows (the tab strips settle as they draw)
        AppScreens.frames(grades)
        // Title index 1 is the second tab, the ranking; it is scrolled into view before the tap so
        // the tap lands on it.
        grades.findViewById<SlidingTabLayout>(R.id.tabLayout).getTitleView(1).scrolledTo().tap()
        // the ranking slides in, its own tabs over its pages
        AppScreens.frames(grades)
        val total = grades.getString(R.string.punch_total_rank)
        // The search covers the whole window, because the ranking's own tabs sit in a fragment
        // nested inside the pager.
        waitFor("the ranking's tabs") { CardScreens.find(grades.window.decorView, total) != null }
        CardScreens.find(grades.window.decorView, total)!!.scrolledTo().tap()
        // The fragment tree is walked depth-first, each fragment followed by its children, since
        // the ranking fragment sits below the pager's page and not directly in the activity's
        // manager.
        fun fragments(fm: FragmentManager): List<Fragment> = fm.fragments.flatMap { listOf(it) + fragments(it.childFragmentManager) }
        // single fails if the ranking fragment is missing or attached more than once.
        val ranking = fragments(grades.supportFragmentManager).filterIsInstance<ExpRankWrapFragment>().single()
        // After the total tab is tapped, the ranking's pager must be on its page 1.
        assertEquals(1, ranking.requireView().findViewById<ViewPager>(R.id.viewPager).currentItem)
        waitFor("Leo in the total ranking, with his experience") {
            // Each try draws the screen and scrolls down before looking, so that rows off screen
            // get laid out; Leo's row must also show his experience, 10.
            draw(grades); scrollDown(grades); row(grades, "Leo")?.let { "10" in texts(it) } == true
        }
    }

    @Test
    fun theMembershipCardShowsItsNameAndOpensTheMembershipDetail() {
        val grades = openGrades()
        // Drawing on each try lets the title lay out; startsWith allows text after the name, and
        // single fails if the title view holds more than one text.
        waitFor("the membership's name, whole") { draw(grades); texts(grades.findViewById(R.id.title)).single().startsWith("Garden friend") }
        grades.findViewById<View>(R.id.vipBg).scrolledTo().tap()
        // Only the class of the started screen is checked, not its extras.
        val intent = started(grades)!!
        assertEquals(MemberDetailActivity::class.java.name, intent.component!!.className)
    }
}
