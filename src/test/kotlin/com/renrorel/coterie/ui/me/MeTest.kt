package com.renrorel.coterie.ui.me

import com.renrorel.coterie.start.LocalServer
import com.renrorel.coterie.ui.me.MeScreens.loginAsMia
import com.renrorel.coterie.ui.me.MeScreens.open
import com.renrorel.coterie.ui.me.MeScreens.row
import com.renrorel.coterie.ui.me.MeScreens.shows
import com.renrorel.coterie.ui.me.MeScreens.started
import com.renrorel.coterie.ui.me.MeScreens.waitFor
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The "me" page (MeFragment in MeActivity): Mia's card and its entries. */
@RunWith(RobolectricTestRunner::class)
class MeTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() = LocalServer.start()
    }

    @Test
    fun showsMiaAndHerEntriesOpenTheirScreens() {
        loginAsMia()
        val me = open(MeActivity::class.java)
        waitFor("Mia's card") { shows(me, "Mia") }
        row(me, "Wallet")!!.performClick()
        assertEquals(MyWalletActivity::class.java.name, started(me)!!.component!!.className)
        row(me, "My posts")!!.performClick()
        assertEquals(MyTopicsActivity::class.java.name, started(me)!!.component!!.className)
    }
}
