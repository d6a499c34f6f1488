package com.renrorel.coterie.space

import com.renrorel.coterie.R
import com.renrorel.coterie.start.LocalServer
import com.renrorel.coterie.ui.browser.CreateLiveActivity
import com.renrorel.coterie.ui.home.coterie.live.LiveListActivity
import com.renrorel.coterie.ui.home.coterie.live.PlayLiveActivity
import com.renrorel.coterie.ui.home.coterie.live.ReplayLiveActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The lives of a space: Mia's upcoming one, Leo's on air and an ended one with its replay. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class LiveTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() = LocalServer.start()
    }

    @Before
    fun logIn() = SpaceKit.logIn()

    private fun list() = SpaceKit.launch { LiveListActivity.start(it, "garden") }.also { SpaceKit.expect(it, "Spring planting") }

    private fun opens(text: String): String? {
        val lives = list()
        SpaceKit.click(lives, text)
        return SpaceKit.awaitStarted(lives)
    }

    @Test
    fun theLiveListShowsTheSpacesLives() {
        val lives = list()
        checkNotNull(SpaceKit.scrollTo(lives, "Autumn bulbs"))
    }

    @Test
    fun aLiveOnAirIsEntered() {
        assertEquals(PlayLiveActivity::class.java.name, opens("Potting herbs"))
        assertTrue(SpaceKit.store.lives.first { it.get("liveId").asString == "live2" }.get("viewers").toString().contains("u1"))
    }

    @Test
    fun anEndedLiveOpensItsReplay() {
        assertEquals(ReplayLiveActivity::class.java.name, opens("Autumn bulbs"))
    }

    @Test
    fun theAnchorsUpcomingLiveOpensItsPage() {
        assertEquals(CreateLiveActivity::class.java.name, opens("Spring planting"))
    }

    @Test
    fun aLiveIsCreatedOnItsPage() {
        val lives = list()
        lives.findViewById<android.view.View>(R.id.tvCreateLive).performClick()
        assertEquals(CreateLiveActivity::class.java.name, SpaceKit.awaitStarted(lives))
    }
}
