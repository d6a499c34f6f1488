package com.renrorel.coterie

import com.renrorel.coterie.start.Launcher
import com.renrorel.coterie.start.LocalServer
import com.renrorel.coterie.widget.navigation.BottomTabView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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

    @Test
    fun launcherReachesHomeWithItsTabBar() {
        val home = Launcher.launch()
        assertTrue(home is NewHomeActivity)
        val tabs = home.findViewById<BottomTabView>(R.id.navigationTab)
        assertEquals((home as NewHomeActivity).coterieTab, tabs.selectedPosition)
        assertEquals(4, tabs.childCount)
    }
}
