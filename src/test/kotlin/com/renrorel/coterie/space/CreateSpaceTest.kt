package com.renrorel.coterie.space

import com.renrorel.coterie.NewHomeActivity
import com.renrorel.coterie.R
import com.renrorel.coterie.ui.home.creation.CreateSpaceInfoActivity
import com.renrorel.coterie.ui.home.creation.CreateSpaceNameActivity
import com.renrorel.coterie.utils.IntentKeys
import android.view.View
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Creating a space: the agreement step, then the name step that sends the space. */
@RunWith(RobolectricTestRunner::class)
class CreateSpaceTest : SpaceLoggedIn() {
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
    fun aNamedSpaceIsCreatedAndHomeShowsIt() {
        val home = SpaceKit.open<NewHomeActivity>()
        val create = SpaceKit.open<CreateSpaceNameActivity>()
        create.findViewById<EditText>(R.id.name).setText("Ferns")
        create.findViewById<View>(R.id.descLayout).performClick()
        assertTrue(SpaceKit.waitFor { synchronized(SpaceKit.store) { SpaceKit.store.spaces.values.any { it.get("name")?.asString == "Ferns" } } })
        assertTrue(SpaceKit.waitFor { "Ferns" in SpaceKit.texts(home) })
        assertEquals(NewHomeActivity::class.java.name, SpaceKit.started(create))
    }

}
