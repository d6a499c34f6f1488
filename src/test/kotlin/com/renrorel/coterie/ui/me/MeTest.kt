/*
 * Tests the "me" page opened directly as MeActivity after loginAsMia marks the device online and
 * logs Mia in. The local server is started once for the class. Each test waits for Mia's name to
 * show before it taps rows found by their text, and checks the class of the intent that each tap
 * started. The second test first puts a settings object with space_invitation_code true into the
 * store's config, so that creating a space passes through CreateInviteActivity before
 * CreateSpaceInfoActivity.
 */
package com.renrorel.coterie.ui.me

import com.renrorel.coterie.ui.tap
import com.renrorel.coterie.start.LocalServer
import com.renrorel.coterie.ui.me.MeScreens.loginAsMia
import com.renrorel.coterie.ui.me.MeScreens.open
import com.renrorel.coterie.ui.me.MeScreens.row
import com.renrorel.coterie.ui.me.MeScreens.shows
import com.renrorel.coterie.ui.me.MeScreens.started
import com.renrorel.coterie.ui.me.MeScreens.store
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
        // Mia must be logged in before the activity is built, because the page loads her card as
        // it opens.
        loginAsMia()
        val me = open(MeActivity::class.java)
        waitFor("Mia's card") { shows(me, "Mia") }
        row(me, "Wallet")!!.tap()
        assertEquals(MyWalletActivity::class.java.name, started(me)!!.component!!.className)
        row(me, "My posts")!!.tap()
        assertEquals(MyTopicsActivity::class.java.name, started(me)!!.component!!.className)
    }

    @Test
    fun creatingASpaceAsksForTheInvitationCodeTheSettingsWant() {
        // The flag goes in before Mia logs in and the page opens, and it is taken out again at the
        // test's end.
        synchronized(store) {
            store.config.add("settings", com.google.gson.JsonObject().apply { addProperty("space_invitation_code", true) })
        }
        loginAsMia()
        val me = open(MeActivity::class.java)
        waitFor("Mia's card") { shows(me, "Mia") }
        row(me, me.getString(com.renrorel.coterie.R.string.create_space))!!.tap()
        var next: android.content.Intent? = null
        // The intent is kept from inside the wait because each call to started() hands it out only
        // once.
        waitFor("the invitation screen") { started(me)?.also { next = it } != null }
        val invite = open(com.renrorel.coterie.ui.home.creation.CreateInviteActivity::class.java, next!!)
        invite.findViewById<android.widget.EditText>(com.renrorel.coterie.R.id.inviteCode).setText("GROW2024")
        invite.findViewById<android.view.View>(com.renrorel.coterie.R.id.next_button).tap()
        // The invite screen finishes once its code is accepted, and the intent it started next
        // must be the space's info screen.
        waitFor("the code checked") { invite.isFinishing }
        assertEquals(com.renrorel.coterie.ui.home.creation.CreateSpaceInfoActivity::class.java.name, started(invite)!!.component!!.className)
        synchronized(store) { store.config.remove("settings") }
    }
}
