package com.renrorel.coterie.ui.me

import com.renrorel.coterie.ui.tap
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
        switch.tap()
        waitFor("the setting kept") { synchronized(store) { store.users.getValue("u1").obj("push")?.get("like")?.asBoolean } == false }
        synchronized(store) { store.users.getValue("u1").remove("push") }
    }

    @Test
    fun aSpacesNotificationsAreSwitchedForMe() {
        loginAsMia()
        // the space's side page opens the settings of its own notifications
        com.renrorel.coterie.CoterieStore.loadCoterie("garden") {}
        waitFor("the space") { com.renrorel.coterie.CoterieStore.getCoterie("garden")?.me != null }
        val screen = open(PushSettingsActivity::class.java, android.content.Intent(MeScreens.app, PushSettingsActivity::class.java).putExtra("identifier", "garden"))
        val notify = screen.getString(R.string.space_new_notify)
        waitFor("the space's row") { row(screen, notify) != null }
        val switch = row(screen, notify)!!.findViewById<SwitchCompat>(R.id.switchTab)
        val before = switch.isChecked
        switch.tap()
        val member = synchronized(store) { store.member("garden", "u1")!! }
        waitFor("the setting kept") { synchronized(store) { member.get("notice")?.asBoolean } == !before }
        synchronized(store) { member.remove("notice") }
    }
}
