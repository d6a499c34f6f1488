/*
 * Follows a plain-text share from another app through ShareActivity's chooser into
 * ShareToXActivity, and then to the editor of the space picked there. At each hop the test opens
 * the intent the previous screen started and checks its extras or data.
 */
package com.renrorel.coterie.widget.share

import com.renrorel.coterie.ui.tap
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import com.renrorel.coterie.start.Launcher
import com.renrorel.coterie.start.LocalServer
import com.renrorel.coterie.ui.AppScreens.app
import com.renrorel.coterie.ui.AppScreens.idle
import com.renrorel.coterie.ui.AppScreens.loginAsMia
import com.renrorel.coterie.ui.AppScreens.open
import com.renrorel.coterie.ui.AppScreens.row
import com.renrorel.coterie.ui.AppScreens.started
import com.renrorel.coterie.ui.AppScreens.waitFor
import com.renrorel.coterie.utils.IntentKeys
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** What another app shares (ShareActivity), sent on to a space of Mia's (ShareToXActivity). */
@RunWith(RobolectricTestRunner::class)
class ShareToXTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() = LocalServer.start()
    }

    @Test
    fun aSharedTextGoesToTheEditorOfThePickedSpace() {
        Launcher.online()
        loginAsMia()
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Seeds to swap")
        val share = open(ShareActivity::class.java, send.setClass(app, ShareActivity::class.java))
        val choice = ShadowDialog.getLatestDialog() as AlertDialog
        // Item 1 is the second choice in the dialog; it must start the space list, not a chat.
        choice.listView.performItemClick(null, 1, 1)
        idle()
        val toSpace = started(share)!!
        assertEquals(ShareToXActivity::class.java.name, toSpace.component!!.className)
        // The default here is true, so the check also fails if the extra is missing.
        assertEquals(false, toSpace.getBooleanExtra(IntentKeys.toChatKey, true))

        val list = open(ShareToXActivity::class.java, toSpace)
        waitFor("Mia's spaces") { row(list.window.decorView, "Garden Club") != null }
        row(list.window.decorView, "Garden Club")!!.tap()
        var opened: Intent? = null
        waitFor("the editor") { opened = started(list); opened != null }
        // The editor is reached by a deep-link URI whose query carries the shared text and the
        // picked space.
        val editor = opened!!.data!!
        assertEquals("/editor", editor.path)
        assertEquals("Seeds to swap", editor.getQueryParameter(IntentKeys.Keys.text))
        assertTrue(editor.getQueryParameter(IntentKeys.Keys.coterie)!!.contains("garden"))
    }
}
