package com.renrorel.coterie.space

import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.coterie.R
import com.renrorel.coterie.model.Partition
import com.renrorel.coterie.model.SpaceActivity
import com.renrorel.coterie.start.LocalServer
import com.renrorel.coterie.ui.home.coterie.punch.DailySubjectActivity
import com.renrorel.coterie.ui.home.coterie.punch.PunchCalendarActivity
import com.renrorel.coterie.ui.home.coterie.punch.PunchHistoryThemeActivity
import com.renrorel.coterie.ui.home.coterie.punch.PunchRankActivity
import com.renrorel.coterie.ui.home.coterie.punch.PunchSettingActivity
import com.renrorel.coterie.ui.home.coterie.punch.PunchUserCalendarListActivity
import com.renrorel.coterie.ui.home.coterie.punch.originate.OriginatePunchActivity
import com.renrorel.coterie.ui.home.coterie.punch.originate.PunchDescriptionActivity
import com.renrorel.coterie.ViewIds
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The check-in "Daily weeding" of "garden" (seed: Leo's note of its subject of 2023-11-03). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class PunchTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() = LocalServer.start()
    }

    @Before
    fun logIn() = SpaceKit.logIn()

    @After
    fun reset() = SpaceKit.reset()

    private val weeding = SpaceActivity().apply { id = "a1"; coterieId = "garden"; title = "Daily weeding" }

    private fun activities() = SpaceKit.store.space("garden").get("activities").asJsonArray.map { it.asJsonObject }

    private fun a1() = activities().first { it.get("id").asString == "a1" }

    @Test
    fun anAdminStartsACheckIn() {
        val area = Partition().apply { id = "p1"; name = "Vegetables" }
        val screen = SpaceKit.launch { OriginatePunchActivity.start(it, "garden", 1, area) }
        val title = SpaceKit.first<EditText>(screen.findViewById<RecyclerView>(R.id.recyclerView))
        title.setText("Water the pots")
        screen.findViewById<View>(R.id.midDesc).performClick()
        assertTrue(SpaceKit.waitFor { synchronized(SpaceKit.store) { activities().any { it.get("title")?.asString == "Water the pots" } } })
        assertEquals("p1", activities().last().get("partition_id")?.asString)
    }

    @Test
    fun theCalendarShowsMyCheckIns() {
        val calendar = SpaceKit.launch { PunchCalendarActivity.launch(it, "garden", weeding) }
        SpaceKit.expect(calendar, "Daily weeding")
        SpaceKit.expect(calendar, "Mia")
    }

    @Test
    fun theRankListsWhoCheckedIn() {
        val rank = SpaceKit.launch { PunchRankActivity.launch(it, "garden", weeding) }
        SpaceKit.expect(rank, "Leo")
    }

    @Test
    fun theHistoryOpensADaysSubject() {
        val history = SpaceKit.launch { PunchHistoryThemeActivity.launch(it, "garden", weeding) }
        SpaceKit.expect(history, "Pull weeds by the root")
        SpaceKit.click(history, "Pull weeds by the root")
        val subject = SpaceKit.follow(history)
        assertEquals(DailySubjectActivity::class.java, subject.javaClass)
        // the day's notes, Leo's among them, under how many checked in
        assertTrue(SpaceKit.waitFor { SpaceKit.scrollTo(subject, "1 checked in today") != null })
        assertTrue(SpaceKit.waitFor { SpaceKit.scrollTo(subject, "Leo") != null })
    }

    @Test
    fun theMembersCalendarsListWhoCheckedIn() {
        val list = SpaceKit.launch { PunchUserCalendarListActivity.start(it, "garden", weeding) }
        SpaceKit.expect(list, "Leo")
    }

    @Test
    fun anAdminEndsTheCheckInFromItsSettings() {
        val settings = SpaceKit.launch { PunchSettingActivity.startActivity(it, "garden", weeding) }
        SpaceKit.expect(settings, "Daily weeding")
        assertTrue(SpaceKit.waitFor { settings.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).menu.size() > 0 })
        SpaceKit.menu(settings)
        SpaceKit.click(settings, SpaceKit.app.getString(R.string.punch_setting_finish))
        SpaceKit.click(settings, "OK")
        assertTrue(SpaceKit.waitFor { activities().first { it.get("id").asString == "a1" }.get("status").asInt == 0 })
    }

    @Test
    fun anAdminRewritesTheCheckInsDescription() {
        a1().addProperty("description", "Weed a little")
        val settings = SpaceKit.launch { PunchSettingActivity.startActivity(it, "garden", weeding) }
        SpaceKit.expect(settings, "Weed a little")
        SpaceKit.click(settings, "Weed a little")
        val screen = SpaceKit.follow(settings)
        assertEquals(PunchDescriptionActivity::class.java, screen.javaClass)
        screen.findViewById<EditText>(ViewIds.nameEdit).setText("Weed every morning")
        screen.findViewById<View>(R.id.midDesc).performClick()
        assertTrue(SpaceKit.waitFor { a1().get("description")?.asString == "Weed every morning" })
        SpaceKit.expect(settings, "Weed every morning")
    }
}
