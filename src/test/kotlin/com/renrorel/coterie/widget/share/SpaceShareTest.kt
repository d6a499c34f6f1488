/*
 * Opens CoterieQRCodeShareActivity for the garden through its start helper, then exercises the
 * screen's two actions. One action sends the code image to WeChat by way of the share sheet; the
 * other saves it and expects the success message.
 */
package com.renrorel.coterie.widget.share

import com.renrorel.coterie.ui.tap
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.start.Launcher
import com.renrorel.coterie.start.LocalServer
import com.renrorel.coterie.ui.AppScreens.app
import com.renrorel.coterie.ui.AppScreens.idle
import com.renrorel.coterie.ui.AppScreens.loginAsMia
import com.renrorel.coterie.ui.AppScreens.open
import com.renrorel.coterie.ui.AppScreens.shows
import com.renrorel.coterie.ui.AppScreens.texts
import com.renrorel.coterie.ui.AppScreens.waitFor
import com.renrorel.coterie.ui.home.coterie.feed.CoterieQRCodeShareActivity
import com.renrorel.coterie.widget.ShareTopicDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Sharing a space's code (CoterieQRCodeShareActivity): its picture saved, or sent to an app. */
@RunWith(RobolectricTestRunner::class)
class SpaceShareTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() = LocalServer.start()
    }

    private fun openShare(): CoterieQRCodeShareActivity {
        Launcher.online()
        loginAsMia()
        // the space's page opens it with the space's identifier
        val space = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        CoterieQRCodeShareActivity.start(space, "garden")
        return open(CoterieQRCodeShareActivity::class.java, shadowOf(space).nextStartedActivity)
    }

    @Test
    fun theCodeIsSentToWeChatAsAnImage() {
        // Without this package the sheet would have no WeChat target to tap.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.tencent.mm" })
        val screen = openShare()
        screen.findViewById<View>(R.id.mSharePhoto).tap()
        idle()
        val sheet = ShadowDialog.getLatestDialog() as ShareTopicDialog
        val row = sheet.findViewById<RecyclerView>(ViewIds.recyclerView)
        (0 until row.childCount).map { row.getChildAt(it) }.first { "WeChat" in texts(it) }.tap()

        var send: Intent? = null
        // The test polls, because the send intent is started only once the image is ready.
        waitFor("the share") { send = shadowOf(app).nextStartedActivity; send != null }
        assertEquals(Intent.ACTION_SEND, send!!.action)
        assertEquals("com.tencent.mm", send!!.`package`)
        val image = send!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // WeChat reads the image through the app's FileProvider, with the read grant
        assertEquals("content", image.scheme)
        // Without the read grant, the receiving app could not open the content URI.
        assertTrue(send!!.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The URI is read back through the app's own resolver, proving it points to a file with
        // some bytes in it.
        assertTrue(app.contentResolver.openInputStream(image)!!.use { it.readBytes() }.isNotEmpty())
    }

    @Test
    fun theCodeIsSavedAsAPicture() {
        val screen = openShare()
        screen.findViewById<View>(R.id.mSavePhoto).tap()
        // The save is confirmed only by the success message on screen.
        waitFor("the saved picture") { shows(screen, app.getString(R.string.photo_save_succeed)) }
    }
}
