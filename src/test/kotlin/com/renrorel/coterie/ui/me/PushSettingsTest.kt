/*
 * Checks that switches on PushSettingsActivity are stored on the server. The first test opens the
 * screen directly after loginAsMia and turns off the likes switch; the change must appear as
 * push.like false on user "u1". The second test launches home, logs in through Launcher, and
 * reaches the screen from the me tab's row; there, the Garden Club switch must set "notice" false
 * on Mia's garden membership. Each test removes what it caused, and the second closes the launched
 * app in finally.
 */
package com.renrorel.coterie.ui.me

import com.renrorel.coterie.ui.tap
import androidx.appcompat.widget.SwitchCompat
import com.renrorel.coterie.NewHomeActivity
import com.renrorel.coterie.R
import com.renrorel.coterie.start.Launcher
import com.renrorel.coterie.server.obj
import com.renrorel.coterie.start.LocalServer
import com.renrorel.coterie.ui.me.MeScreens.loginAsMia
import com.renrorel.coterie.ui.me.MeScreens.open
import com.renrorel.coterie.ui.me.MeScreens.row
import com.renrorel.coterie.ui.me.MeScreens.store
import com.renrorel.coterie.ui.me.MeScreens.waitFor
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The push settings of the "me" tab: an interaction's switch and each space's are sent to the server. */
@RunWith(RobolectricTestRunner::class)
class PushSettingsTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() = LocalServer.start()
    }

    @Test
    fun turningLikesOffIsKept() {
        loginAsMia()
        val screen = open(PushSettingsActivity::class.java)
        val likes = screen.getString(R.string.like)
        waitFor("the likes row") { row(screen, likes) != null }
        val switch = row(screen, likes)!!.findViewById<SwitchCompat>(R.id.group_switch)
        // Every switch starts on, so one tap turns it off.
        assertEquals(true, switch.isChecked)
        switch.tap()
        // While "push" is missing the chain gives null, and the wait goes on until like is stored
        // as false.
        waitFor("the setting kept") { synchronized(store) { store.users.getValue("u1").obj("push")?.get("like")?.asBoolean } == false }
        synchronized(store) { store.users.getValue("u1").remove("push") }
    }

    @Test
    fun eachOfMiasSpacesHasItsSwitchFromTheMeTab() {
        // Starts logged out, so that Launcher.login can log Mia in from the launch.
        com.renrorel.coterie.store.AccountStore.logout()
        val home = Launcher.login(Launcher.launch()) as NewHomeActivity
        try {
            val me = MeScreens.meTab(home)
            // Drains earlier intents so that the next one is the push settings screen's.
            while (MeScreens.started(home) != null) Unit
            row(me, home.getString(R.string.push_settings))!!.tap()
            val screen = open(PushSettingsActivity::class.java, MeScreens.started(home)!!)
            waitFor("the spaces' rows") { row(screen, "Garden Club") != null && row(screen, "Seed Market") != null }
            val switch = row(screen, "Garden Club")!!.findViewById<SwitchCompat>(R.id.group_switch)
            assertEquals(true, switch.isChecked)
            switch.tap()
            // Mia's membership in garden; !! fails if she is not a member.
            val member = synchronized(store) { store.member("garden", "u1")!! }
            waitFor("the setting kept") { synchronized(store) { member.get("notice")?.asBoolean } == false }
            // Removing "notice" returns the membership to its earlier state.
            synchronized(store) { member.remove("notice") }
        } finally {
            Launcher.close()
        }
    }
}
