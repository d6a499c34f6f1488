/*
 * Exercises the share sheet that the about screen's recommend row opens, checking the targets it
 * lists and what each target does. openSheet finds the row by its MeItem tag and returns the
 * latest dialog. target looks for a label among the laid-out children of the sheet's two lists.
 * Apps are marked installed through Robolectric's package manager shadow, and the intents the
 * sheet starts are read back with nextStartedActivity.
 */
package com.renrorel.coterie.widget

import com.renrorel.coterie.ui.tap
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.model.MeItem
import com.renrorel.coterie.start.LocalServer
import com.renrorel.coterie.ui.AppScreens.app
import com.renrorel.coterie.ui.AppScreens.idle
import com.renrorel.coterie.ui.AppScreens.open
import com.renrorel.coterie.ui.AppScreens.texts
import com.renrorel.coterie.ui.me.AboutUsActivity
import com.renrorel.coterie.utils.AppEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The share sheet (ShareTopicDialog) as the about screen's "recommend" row opens it. */
@RunWith(RobolectricTestRunner::class)
class ShareSheetTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() = LocalServer.start()
    }

    /**
     * Only rows already laid out are searched; first throws if the recommend row is not among
     * them.
     */
    private fun openSheet(): ShareTopicDialog {
        val about = open(AboutUsActivity::class.java, Intent(app, AboutUsActivity::class.java))
        val rows = about.findViewById<RecyclerView>(R.id.recyclerView)
        val recommend = about.getString(R.string.me_recommend)
        (0 until rows.childCount).map { rows.getChildAt(it) }.first { (it.tag as? MeItem)?.name == recommend }.tap()
        idle()
        // The newest dialog Robolectric recorded is taken to be the share sheet.
        return ShadowDialog.getLatestDialog() as ShareTopicDialog
    }

    private fun target(sheet: ShareTopicDialog, label: String): View {
        // Targets are spread over two lists, so both are searched, each through its laid-out
        // children only.
        val rows = listOf(ViewIds.recyclerView, ViewIds.recyclerView2).map { sheet.findViewById<RecyclerView>(it) }
        return rows.flatMap { row -> (0 until row.childCount).map { row.getChildAt(it) } }.first { label in texts(it) }
    }

    @Test
    fun theSheetShowsItsTargetsAndCopiesTheLink() {
        val sheet = openSheet()
        val shown = texts(sheet.window!!.decorView)
        listOf("WeChat", "Moments", "QQ", "Weibo", "Copy link").forEach { assertTrue("$it in $shown", it in shown) }

        target(sheet, "Copy link").tap()
        idle()
        val clipboard = app.getSystemService(ClipboardManager::class.java)
        // Copying puts the app's share URL on the clipboard, and the sheet then closes itself.
        assertEquals(AppEnvironment.AgreementUrls.appShareUrl(), clipboard.text.toString())
        assertTrue(!sheet.isShowing)
    }

    @Test
    fun weChatGetsTheAppLinkThroughTheSystemShare() {
        // A package entry for WeChat makes the sheet treat the app as installed; each test starts
        // with a fresh application, so the later tests do not see it.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.tencent.mm" })
        val sheet = openSheet()
        target(sheet, "WeChat").tap()
        idle()
        // nextStartedActivity takes the oldest intent not yet read and returns null when there is
        // none.
        val send = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("com.tencent.mm", send.`package`)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains(AppEnvironment.AgreementUrls.quanziWeiboText()))
    }

    @Test
    fun weiboGetsTheAppImageThroughTheAppsFileProvider() {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.sina.weibo" })
        val sheet = openSheet()
        target(sheet, "Weibo").tap()
        idle()
        val send = shadowOf(app).nextStartedActivity
        assertEquals("com.sina.weibo", send.`package`)
        // the image is saved in the cache folder, and Weibo reads it with the read grant
        val image = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The stream is a content URI, not a file path, so it has to be read through a provider
        // with the read grant.
        assertEquals("content", image.scheme)
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // Reading the URI through the app's own resolver proves the image was written and is not
        // empty.
        assertTrue(app.contentResolver.openInputStream(image)!!.use { it.readBytes() }.isNotEmpty())
    }

    @Test
    fun aTargetWhoseAppIsMissingIsDimmedAndDoesNothing() {
        val sheet = openSheet()
        val weibo = target(sheet, "Weibo")
        // No Weibo package is installed in this test, so its target is drawn at alpha 0.4.
        assertEquals(0.4f, weibo.alpha)
        weibo.tap()
        idle()
        assertTrue(sheet.isShowing)
        // The tap starts nothing and leaves the sheet open.
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
