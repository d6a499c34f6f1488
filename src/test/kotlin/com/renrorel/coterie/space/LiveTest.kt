package com.renrorel.coterie.space

import com.renrorel.coterie.start.LocalServer
import com.renrorel.coterie.ui.home.coterie.live.LiveListActivity
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The lives of a space. */
@RunWith(RobolectricTestRunner::class)
class LiveTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() = LocalServer.start()
    }

    @Before
    fun logIn() = SpaceKit.logIn()

    @Test
    fun theLiveListShowsTheSpacesLives() {
        val lives = SpaceKit.open<LiveListActivity>("identifier" to "garden")
        assertTrue(SpaceKit.waitFor { SpaceKit.texts(lives).contains("Spring planting") })
    }
}
