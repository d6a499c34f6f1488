package com.renrorel.coterie.space

import android.view.View
import android.widget.EditText
import com.google.gson.JsonObject
import com.renrorel.coterie.R
import com.renrorel.coterie.model.Partition
import com.renrorel.coterie.start.LocalServer
import com.renrorel.coterie.ui.home.coterie.punch.originate.OriginatePunchActivity
import com.renrorel.coterie.utils.IntentKeys
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Check-in activities of a space. */
@RunWith(RobolectricTestRunner::class)
class PunchTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() = LocalServer.start()
    }

    @Before
    fun logIn() = SpaceKit.logIn()

    @Test
    fun theAdminStartsACheckInInAnArea() {
        val area = Partition("p1").apply { name = "Vegetables" }
        val screen = SpaceKit.open<OriginatePunchActivity>("identifier" to "garden", IntentKeys.partitionKey to area)
        val publish = screen.findViewById<View>(R.id.midDesc)
        assertFalse(publish.isEnabled)
        assertTrue(SpaceKit.waitFor { screen.findViewById<EditText>(R.id.editText) != null })
        screen.findViewById<EditText>(R.id.editText).setText("Water the beds")
        assertTrue(publish.isEnabled)
        publish.performClick()
        val activities = { SpaceKit.store.spaces["garden"]!!.get("activities")?.asJsonArray?.map { it as JsonObject }.orEmpty() }
        assertTrue(SpaceKit.waitFor { activities().any { it.get("title")?.asString == "Water the beds" } })
        assertEquals("p1", activities().first { it.get("title").asString == "Water the beds" }.get("partition_id").asString)
        assertTrue(SpaceKit.waitFor { screen.isFinishing })
        assertFalse(screen.intent.getBooleanExtra(IntentKeys.cancelKey, true))
    }
}
