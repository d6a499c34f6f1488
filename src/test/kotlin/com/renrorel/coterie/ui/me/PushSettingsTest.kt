package com.renrorel.coterie.ui.me

import androidx.appcompat.widget.SwitchCompat
import com.renrorel.coterie.R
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

/** The push settings of the "me" tab: an interaction's switch is sent to the server. */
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
        assertEquals(true, switch.isChecked)
        switch.performClick()
        waitFor("the setting kept") { synchronized(store) { store.users.getValue("u1").obj("push")?.get("like")?.asBoolean } == false }
        synchronized(store) { store.users.getValue("u1").remove("push") }
    }
}
