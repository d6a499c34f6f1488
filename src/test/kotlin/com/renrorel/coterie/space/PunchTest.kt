package com.renrorel.coterie.space

import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.coterie.R
import com.renrorel.coterie.model.Partition
import com.renrorel.coterie.model.SpaceActivity
import com.renrorel.coterie.start.LocalServer
import com.renrorel.coterie.ui.home.coterie.punch.PunchCalendarActivity
import com.renrorel.coterie.ui.home.coterie.punch.PunchHistoryThemeActivity
import com.renrorel.coterie.ui.home.coterie.punch.PunchRankActivity
import com.renrorel.coterie.ui.home.coterie.punch.PunchSettingActivity
import com.renrorel.coterie.ui.home.coterie.punch.PunchUserCalendarListActivity
import com.renrorel.coterie.ui.home.coterie.punch.originate.OriginatePunchActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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

    private val weeding = SpaceActivity().apply { id = "a1"; coterieId = "garden"; title = "Daily weeding" }

    private fun activities() = SpaceKit.store.space("garden").get("activities").asJsonArray.map { it.asJsonObject }

    @Test
    fun anAdminStartsACheckIn() {
        val area = Partition().apply { id = "p1"; name = "Vegetables" }
        val screen = SpaceKit.launch { OriginatePunchActivity.start(it, "garden", 1, area) }
        val title = SpaceKit.first<EditText>(screen.findViewById<RecyclerView>(R.id.recyclerView))
        title.setText("Water the pots")
        screen.findViewById<View>(R.id.midDesc).performClick()
        assertTrue(SpaceKit.waitFor { activities().any { it.get("title")?.asString == "Water the pots" } })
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
    fun theHistoryListsTheDaysSubjects() {
        val history = SpaceKit.launch { PunchHistoryThemeActivity.launch(it, "garden", weeding) }
        SpaceKit.expect(history, "Pull weeds by the root")
    }

    @Test
    fun theMembersCalendarsListWhoCheckedIn() {
        val list = SpaceKit.launch { PunchUserCalendarListActivity.start(it, "garden", weeding) }
        SpaceKit.expect(list, "Leo")
    }

    @Test
    fun theSettingsShowTheCheckIn() {
        val settings = SpaceKit.launch { PunchSettingActivity.startActivity(it, "garden", weeding) }
        SpaceKit.expect(settings, "Daily weeding")
    }
}
