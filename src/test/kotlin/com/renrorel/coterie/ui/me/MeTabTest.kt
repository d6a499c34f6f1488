/*
 * Drives home's me tab from a fresh launch with nobody logged in, since the class extends
 * LoggedOutCase. The first test waits for the launch's own version check to give a state, then
 * reads the version row and checks that the dot is hidden. It then adds an "update" entry to the
 * store and taps the check row until the dot shows, and finally opens About from the intent that
 * tap started. The second test settles the local server, checks that no login toast showed, and
 * follows the dark mode row to its settings screen.
 */
package com.renrorel.coterie.ui.me

import com.renrorel.coterie.ui.tap
import android.view.View
import androidx.lifecycle.ViewModelProvider
import com.google.gson.JsonObject
import com.renrorel.coterie.NewHomeActivity
import com.renrorel.coterie.R
import com.renrorel.coterie.api.persistence.CheckNewVersionViewModel
import com.renrorel.coterie.start.LoggedOutCase
import com.renrorel.coterie.start.Launcher
import com.renrorel.coterie.ui.home.coterie.setting.SettingDarkModeActivity
import com.renrorel.coterie.ui.me.MeScreens.meTab
import com.renrorel.coterie.ui.me.MeScreens.open
import com.renrorel.coterie.ui.me.MeScreens.reads
import com.renrorel.coterie.ui.me.MeScreens.row
import com.renrorel.coterie.ui.me.MeScreens.shows
import com.renrorel.coterie.ui.me.MeScreens.started
import com.renrorel.coterie.ui.me.MeScreens.store
import com.renrorel.coterie.ui.me.MeScreens.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Home's me tab from the start: the app's version (the manifest's), the update dot, the dark mode row. */
@RunWith(RobolectricTestRunner::class)
class MeTabTest : LoggedOutCase() {
    @Test
    fun theVersionIsTheManifestsAndTheUpdateDotShowsOnlyWhenANewerIsOut() {
        val home = Launcher.launch() as NewHomeActivity
        val versions = ViewModelProvider(home).get(CheckNewVersionViewModel::class.java)
        // The tab is opened only after the launch's check has a state, so the hidden dot read
        // below already reflects that check, made while no update exists.
        waitFor("the start's check") { versions.state.value != null }
        val me = meTab(home)
        assertTrue(row(me, "v1.0.0 (1)") != null)
        val check = home.getString(R.string.me_new_check2)
        fun dot() = row(me, check)!!.findViewById<View>(R.id.newVersion).visibility
        assertEquals(View.GONE, dot())
        // The store is shared with the local server, so it is changed under its lock. Version code
        // 2 is newer than the 1 that the row shows as "v1.0.0 (1)".
        synchronized(store) {
            store.appVersion.add("update", JsonObject().apply {
                addProperty("id", "v2"); addProperty("type", 1); addProperty("version_code", 2)
                addProperty("url", "https://www.coterie.example/app-2.apk"); addProperty("title", "Version 2")
            })
        }
        row(me, check)!!.tap()
        waitFor("the dot") { dot() == View.VISIBLE }
        // The entry is removed as soon as the dot has shown, so the rest of the test and later
        // tests see no update.
        synchronized(store) { store.appVersion.remove("update") }
        // About names the same version
        while (started(home) != null) Unit
        row(me, home.getString(R.string.about_us))!!.tap()
        // The About screen is built from that intent and must read the same 1.0.0 as the me tab's
        // row.
        assertTrue(shows(open(AboutUsActivity::class.java, started(home)!!), "Version 1.0.0"))
    }

    @Test
    fun theDarkModeRowOpensItsSettings() {
        val home = Launcher.launch() as NewHomeActivity
        val me = meTab(home)
        // the tab asks for the account, a guest's too: nothing is refused with a toast
        com.renrorel.coterie.start.LocalServer.settle()
        assertFalse(shows(home, "Please log in"))
        // Drains earlier intents so that the one checked after the tap is the dark mode screen's.
        while (started(home) != null) Unit
        val dark = row(me, home.getString(R.string.dark_mode_settings))!!
        // the row reads its title beside its icon
        assertTrue(reads(dark.findViewById(R.id.titleText), home.getString(R.string.dark_mode_settings)))
        dark.tap()
        assertEquals(SettingDarkModeActivity::class.java.name, started(home)!!.component!!.className)
    }
}
