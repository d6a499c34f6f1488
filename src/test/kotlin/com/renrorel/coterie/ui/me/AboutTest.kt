/*
 * Drives the about screen under Robolectric against the local server, which is started once for
 * the class. One test taps the feedback row and checks the mail chooser that it starts. The other
 * logs Mia in, taps the rating row, and checks both the store link and that the server kept the
 * rating. Rows are found by the name of the MeItem that each row view carries as its tag, so a row
 * can only be tapped once the RecyclerView has laid it out.
 */
package com.renrorel.coterie.ui.me

import com.renrorel.coterie.ui.tap
import android.content.Intent
import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.coterie.R
import com.renrorel.coterie.model.MeItem
import com.renrorel.coterie.start.LocalServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AboutTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() = LocalServer.start()
    }

    @Test
    fun theFeedbackRowWritesAMailWithTheDevice() {
        val about = Robolectric.buildActivity(AboutUsActivity::class.java).setup().get()
        // Runs the main looper's pending tasks so the RecyclerView has laid out its rows before
        // they are searched by tag.
        shadowOf(Looper.getMainLooper()).idle()
        val rows = about.findViewById<RecyclerView>(R.id.recyclerView)
        val feedback = about.getString(R.string.me_feedback)
        (0 until rows.childCount).map { rows.getChildAt(it) }.first { (it.tag as? MeItem)?.name == feedback }.tap()

        // The feedback row starts a chooser, and the mail intent itself sits inside it under
        // EXTRA_INTENT.
        val chooser = shadowOf(about).nextStartedActivity
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto", mail.data?.scheme)
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT)!!.contains("OS:Android"))
    }

    @Test
    fun ratingTheAppOpensItsStorePageAndIsKept() {
        MeScreens.loginAsMia()
        val about = MeScreens.open(AboutUsActivity::class.java)
        val rows = about.findViewById<RecyclerView>(R.id.recyclerView)
        val rate = about.getString(R.string.me_recommend1)
        (0 until rows.childCount).map { rows.getChildAt(it) }.first { (it.tag as? MeItem)?.name == rate }.tap()
        val store = shadowOf(about).nextStartedActivity
        assertEquals("market://details?id=" + about.packageName, store.dataString)
        val u1 = MeScreens.store.users.getValue("u1")
        // The rating shows up as a circle_setting entry in Mia's toasts on the server, read under
        // the store's lock.
        MeScreens.waitFor("the rating kept") { synchronized(MeScreens.store) { u1.get("toasts")?.toString().orEmpty().contains("circle_setting") } }
    }
}
