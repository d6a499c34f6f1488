/*
 * Follows the admin's path to a space's statistics. With the app online and Mia logged in, the
 * test loads "garden", opens the chat info page for team-chat1 through ImNavActivity and taps its
 * statistics row. The intent that tap starts must target CoterieStatisticsActivity. Opened from
 * that intent, the screen must show the space's name and load a web page whose URL carries the
 * space and Mia's token.
 */
package com.renrorel.coterie.ui.common

import com.renrorel.coterie.ui.tap
import android.content.Intent
import android.webkit.WebView
import android.widget.TextView
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.R
import com.renrorel.coterie.start.Launcher
import com.renrorel.coterie.start.LocalServer
import com.renrorel.coterie.ui.AppScreens
import com.renrorel.coterie.ui.browser.CoterieStatisticsActivity
import com.renrorel.coterie.ui.im.ImNavActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A space's statistics (CoterieStatisticsActivity), opened by its admin from a chat's info. */
@RunWith(RobolectricTestRunner::class)
class StatisticsTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() = LocalServer.start()
    }

    @Test
    fun theAdminOpensTheStatisticsPageOfTheSpace() {
        Launcher.online()
        AppScreens.loginAsMia()
        CoterieStore.loadCoterie("garden") {}
        AppScreens.waitFor("the space") { CoterieStore.getCoterie("garden") != null }
        val info = AppScreens.open(ImNavActivity::class.java, Intent(AppScreens.app, ImNavActivity::class.java)
            .putExtra("witch", "chat_info").putExtra("identifier", "garden").putExtra("value", "team-chat1"))
        val data = info.getString(R.string.group_chat_manager_data)
        // The row's label is read from resources, so the test matches the same text the page
        // shows; the row appears only after the page has loaded.
        AppScreens.waitFor("the statistics row") { AppScreens.row(info.window.decorView, data) != null }
        AppScreens.row(info.window.decorView, data)!!.tap()
        // Robolectric records the launched intent instead of starting the activity, so the test
        // opens the statistics screen itself from that intent.
        val next = AppScreens.started(info)!!
        assertEquals(CoterieStatisticsActivity::class.java.name, next.component!!.className)
        val screen = AppScreens.open(CoterieStatisticsActivity::class.java, next)
        assertEquals("Garden Club", screen.findViewById<TextView>(R.id.midSubTitle).text.toString())
        val url = shadowOf(screen.findViewById<WebView>(R.id.mWebView)).lastLoadedUrl
        // The URL is passed as the failure message, so a mismatch shows what was actually loaded.
        assertTrue(url, url.contains("h5/statistics/garden?token=token-mia"))
    }
}
