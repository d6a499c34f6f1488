package com.renrorel.coterie.space

import com.renrorel.coterie.NewHomeActivity
import com.renrorel.coterie.R
import com.renrorel.coterie.start.LocalServer
import com.renrorel.coterie.ui.home.creation.CreateSpaceInfoActivity
import com.renrorel.coterie.ui.home.creation.CreateSpaceNameActivity
import com.renrorel.coterie.utils.IntentKeys
import android.view.View
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Creating a space: the agreement step, then the name step that sends the space. */
@RunWith(RobolectricTestRunner::class)
class CreateSpaceTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() = LocalServer.start()
    }

    @Before
    fun logIn() = SpaceKit.logIn()

    @Test
    fun theNextStepNeedsTheAgreementTicked() {
        val info = SpaceKit.open<CreateSpaceInfoActivity>()
        val next = info.findViewById<View>(R.id.goNext)
        info.findViewById<View>(R.id.check).performClick()
        assertFalse(next.isEnabled)
        info.findViewById<View>(R.id.check).performClick()
        next.performClick()
        assertEquals(CreateSpaceNameActivity::class.java.name, SpaceKit.started(info))
    }

    @Test
    fun aNamedSpaceIsCreatedWithTheUserAsAdmin() {
        val screen = SpaceKit.open<CreateSpaceNameActivity>(IntentKeys.Keys.categoryKey to "hobby")
        val done = screen.findViewById<View>(R.id.descLayout)
        assertFalse(done.isEnabled)
        screen.findViewById<EditText>(R.id.name).setText("Herb Corner")
        assertTrue(done.isEnabled)
        // the first theme colour is picked once the colours have come
        assertTrue(SpaceKit.waitFor { screen.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.colorLayout).adapter!!.itemCount > 0 })
        done.performClick()
        assertTrue(SpaceKit.waitFor { SpaceKit.store.spaces.values.any { it.get("name")?.asString == "Herb Corner" } })
        val (identifier, space) = SpaceKit.store.spaces.entries.first { it.value.get("name")?.asString == "Herb Corner" }
        assertEquals("hobby", space.get("category_id").asString)
        assertEquals("green", space.getAsJsonObject("theme_color").get("id").asString)
        assertEquals("admin", SpaceKit.store.members[identifier]!!["u1"]!!.get("role").asString)
        // then home is opened
        assertTrue(SpaceKit.waitFor { shadowOf(screen).peekNextStartedActivity()?.component?.className == NewHomeActivity::class.java.name })
    }
}
