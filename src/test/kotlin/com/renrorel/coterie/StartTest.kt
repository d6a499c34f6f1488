package com.renrorel.coterie

import androidx.lifecycle.ViewModelProviders
import com.renrorel.coterie.start.Launcher
import com.renrorel.coterie.start.LocalServer
import com.renrorel.coterie.store.AccountStore
import com.renrorel.coterie.widget.navigation.BottomTabView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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
        fun server() = LocalServer.start()
    }

    // AccountStore keeps its preferences from one test to the next: the start is a new user's
    @Before
    fun loggedOut() = AccountStore.logout()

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
        val spaces = ViewModelProviders.of(home).get(CoterieViewModel::class.java).coterieListLiveData.value!!
        // the server gives the last joined first
        assertEquals(listOf("books", "garden"), spaces.map { it.identifier })
        assertEquals("books", home.currentIdentifier())
        val shown = Launcher.texts(home.getNavHostFragment(home.coterieTab)!!.requireView())
        assertTrue(shown.toString(), "Reading Circle" in shown && "This month's book" in shown)
    }
}
