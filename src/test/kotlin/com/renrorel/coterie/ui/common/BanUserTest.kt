/*
 * Checks the ban flow from start to finish. Mia opens BanUserActivity for Leo in "garden", picks
 * the seven-day option, taps the header's action and confirms the AlertDialog. The test then reads
 * Leo's member record straight from the server's store and checks how far off his ban end is.
 */
package com.renrorel.coterie.ui.common

import com.renrorel.coterie.ui.tap
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.renrorel.coterie.R
import com.renrorel.coterie.start.LocalServer
import com.renrorel.coterie.ui.login.UserInfo
import com.renrorel.coterie.ui.me.MeScreens.app
import com.renrorel.coterie.ui.me.MeScreens.loginAsMia
import com.renrorel.coterie.ui.me.MeScreens.open
import com.renrorel.coterie.ui.me.MeScreens.store
import com.renrorel.coterie.ui.me.MeScreens.waitFor
import com.renrorel.coterie.utils.Param
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** A manager bans a member from posting (BanUserActivity, as a card's menu opens it). */
@RunWith(RobolectricTestRunner::class)
class BanUserTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() = LocalServer.start()
    }

    @Test
    fun theAdminBansLeoForSevenDays() {
        loginAsMia()
        val leo = UserInfo().apply { id = "u2"; nickname = "Leo" }
        val screen = open(BanUserActivity::class.java, Intent(app, BanUserActivity::class.java)
            .putExtra("user", leo).putExtra(Param.IDENTIFIER, "garden"))
        screen.findViewById<View>(R.id.seven).tap()
        screen.findViewById<View>(R.id.midDesc).tap()
        // The confirmation dialog appears only after the tap is handled, so the test waits for it
        // before pressing its positive button.
        waitFor("the question") { ShadowDialog.getLatestDialog() is AlertDialog }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).tap()
        waitFor("the ban") { screen.isFinishing }
        // The store is shared with the server's threads, so every read and write here holds its
        // lock.
        val leoInGarden = synchronized(store) { store.member("garden", "u2")!! }
        // ban_end_ts is in seconds. Its distance from now, divided by the 86400 seconds in a day,
        // gives days, so a week's ban set a moment ago gives about 7.0.
        val days = (leoInGarden.get("ban_end_ts").asDouble - System.currentTimeMillis() / 1000.0) / 86400
        // The ban is removed before the assertion runs, so Leo is unbanned again even if the
        // assertion fails and other tests share the store.
        synchronized(store) { leoInGarden.remove("ban_end_ts") }
        assertEquals(7.0, days, 0.01)
    }
}
