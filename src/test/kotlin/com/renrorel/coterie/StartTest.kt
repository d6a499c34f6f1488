package com.renrorel.coterie

import androidx.lifecycle.ViewModelProviders
import com.renrorel.coterie.start.Launcher
import com.renrorel.coterie.start.LocalServer
import com.renrorel.coterie.store.AccountStore
import com.renrorel.coterie.widget.navigation.BottomTabView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() = LocalServer.start(java.io.File("stubs/server/seed-start.json"))
    }

    // AccountStore keeps its preferences from one test to the next: the start is a new user's
    @Before
    fun loggedOut() = AccountStore.logout()

    // a home left open would still hear the next test's events (EventBus is the process's)
    @After
    fun closeHome() = Launcher.close()

    @Test
    fun launcherReachesHomeWithItsTabBar() {
        val home = Launcher.launch()
        assertTrue(home is NewHomeActivity)
        val tabs = home.findViewById<BottomTabView>(R.id.navigationTab)
        assertEquals((home as NewHomeActivity).coterieTab, tabs.selectedPosition)
        assertEquals(4, tabs.childCount)
    }

    @Test
    fun theSeedUserLogsInFromHomeAndSeesTheirFirstSpacesFeed() {
        val home = Launcher.login(Launcher.launch()) as NewHomeActivity
        val spaces = ViewModelProviders.of(home).get(CoterieViewModel::class.java).coterieListLiveData.value!!.map { it.identifier }
        assertTrue(spaces.containsAll(listOf("garden", "books")))
        // the server gives the last joined first; home shows that one's feed
        val first = spaces.first()
        assertEquals(first, home.currentIdentifier())
        val name = LocalServer.store.spaces[first]!!.get("name").asString
        val titles = LocalServer.store.topics.filter { it.get("space").asString == first }.map { it.get("title").asString }
        val tab = home.getNavHostFragment(home.coterieTab)!!.requireView()
        Launcher.idleUntil { Launcher.texts(tab).let { shown -> name in shown && titles.any { it in shown } } }
        val shown = Launcher.texts(tab)
        assertTrue(shown.toString(), name in shown && titles.any { it in shown })
    }
}
