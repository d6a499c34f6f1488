package com.renrorel.coterie.space

import android.Manifest
import android.content.ClipboardManager
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.lifecycle.ViewModelProvider
import android.widget.TextView
import com.renrorel.coterie.proxy.ShareTo
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.ui.browser.WebviewDialog
import com.renrorel.coterie.ui.home.coterie.live.ChatRoomViewModel
import com.renrorel.coterie.ui.home.coterie.live.SendLiveMessageDialog
import com.renrorel.coterie.widget.ShareTopicDialog
import com.renrorel.coterie.widget.dialog.PayDialog
import org.robolectric.shadows.ShadowDialog
import com.renrorel.coterie.R
import com.renrorel.coterie.ui.home.coterie.live.LiveActivity
import org.robolectric.Shadows.shadowOf
import com.renrorel.coterie.start.LocalServer
import com.renrorel.coterie.ui.browser.CreateLiveActivity
import com.renrorel.coterie.ui.home.coterie.live.LiveListActivity
import com.renrorel.coterie.ui.home.coterie.live.PlayLiveActivity
import com.renrorel.coterie.ui.home.coterie.live.ReplayLiveActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The lives of a space: Mia's upcoming one, Leo's on air and an ended one with its replay. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class LiveTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() = LocalServer.start()
    }

    @Before
    fun logIn() = SpaceKit.logIn()

    @After
    fun reset() = SpaceKit.reset()

    private fun list() = SpaceKit.launch { LiveListActivity.start(it, "garden") }.also { SpaceKit.expect(it, "Spring planting") }

    private fun opens(text: String): String? {
        val lives = list()
        SpaceKit.click(lives, text)
        return SpaceKit.awaitStarted(lives)
    }

    @Test
    fun theLiveListShowsTheSpacesLives() {
        val lives = list()
        checkNotNull(SpaceKit.scrollTo(lives, "Autumn bulbs"))
    }

    @Test
    fun aLiveOnAirIsEntered() {
        val lives = list()
        SpaceKit.click(lives, "Potting herbs")
        val room = SpaceKit.follow(lives)
        assertEquals(PlayLiveActivity::class.java, room.javaClass)
        SpaceKit.expect(room, "Potting herbs")
        assertTrue(SpaceKit.store.lives.first { it.get("liveId").asString == "live2" }.get("viewers").toString().contains("u1"))
    }

    @Test
    fun theLivesTitleOpensItsPageOverTheRoom() {
        val lives = list()
        SpaceKit.click(lives, "Potting herbs")
        val room = SpaceKit.follow(lives) as PlayLiveActivity
        val title = room.findViewById<View>(R.id.titleLL)
        assertTrue(SpaceKit.waitFor { title.hasOnClickListeners() })
        title.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val page = room.supportFragmentManager.fragments.filterIsInstance<WebviewDialog>().single()
        assertTrue(page.url.orEmpty().contains("live2"))
        assertEquals(page.url, shadowOf(page.requireView().findViewById<android.webkit.WebView>(R.id.webView)).lastLoadedUrl)
    }

    /** Mia's paused live, in her anchor's room, once she is in its chat. */
    private fun myRoom(): LiveActivity {
        shadowOf(SpaceKit.app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val lives = list()
        SpaceKit.click(lives, "Evening questions")
        val room = SpaceKit.follow(lives) as LiveActivity
        val chat = ViewModelProvider(room).get(ChatRoomViewModel::class.java)
        // her coming in is the chat's first line
        assertTrue(SpaceKit.waitFor(15000) { chat.messages().value?.isNotEmpty() == true && room.findViewById<View>(R.id.llEdit) != null })
        return room
    }

    @Test
    fun theAnchorSaysSomethingInTheRoomsChat() {
        val room = myRoom()
        room.findViewById<View>(R.id.llEdit).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val input = room.supportFragmentManager.fragments.filterIsInstance<SendLiveMessageDialog>().single().requireView()
        input.findViewById<EditText>(R.id.etLiveMessage).setText("Basil or mint?")
        input.findViewById<View>(R.id.tvLiveSend).performClick()
        SpaceKit.expect(room, "Basil or mint?")
    }

    @Test
    fun theRoomIsSharedByItsLink() {
        val room = myRoom()
        room.findViewById<View>(R.id.share).performClick()
        assertTrue(SpaceKit.waitFor { ShadowDialog.getLatestDialog() is ShareTopicDialog && ShadowDialog.getLatestDialog().isShowing })
        val sheet = ShadowDialog.getLatestDialog() as ShareTopicDialog
        val copy = SpaceKit.app.resources.getStringArray(R.array.share_targets)[ShareTo.COPY_URL.ordinal]
        var item: View? = SpaceKit.all(sheet.window!!.decorView).first { it is TextView && it.text.toString() == copy }
        while (item != null && !item.hasOnClickListeners()) item = item.parent as? View
        checkNotNull(item).performClick()
        val clipboard = SpaceKit.app.getSystemService(ClipboardManager::class.java)
        assertTrue(SpaceKit.waitFor { clipboard.text?.contains("live/live4") == true })
    }

    @Test
    fun theAnchorResumesAPausedLive() {
        shadowOf(SpaceKit.app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val lives = list()
        SpaceKit.click(lives, "Evening questions")
        val room = SpaceKit.follow(lives)
        assertEquals(LiveActivity::class.java, room.javaClass)
        room.findViewById<android.view.View>(R.id.fullStartText).performClick()
        SpaceKit.click(room, "OK")
        assertTrue(SpaceKit.waitFor { SpaceKit.store.lives.first { it.get("liveId").asString == "live4" }.get("status").asInt == 2 })
    }

    private fun replay(): ReplayLiveActivity {
        val lives = list()
        SpaceKit.click(lives, "Autumn bulbs")
        val replay = SpaceKit.follow(lives)
        assertEquals(ReplayLiveActivity::class.java, replay.javaClass)
        SpaceKit.expect(replay, "Autumn bulbs")
        return replay as ReplayLiveActivity
    }

    @Test
    fun anEndedLiveOpensItsReplay() {
        replay()
    }

    @Test
    fun theReplaysHelpOpensOverIt() {
        val replay = replay()
        replay.findViewById<View>(ViewIds.titleLL).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val help = replay.supportFragmentManager.fragments.filterIsInstance<WebviewDialog>().single()
        assertTrue(help.url.orEmpty().contains("live3"))
    }

    @Test
    fun theAnchorsUpcomingLiveOpensItsPage() {
        assertEquals(CreateLiveActivity::class.java.name, opens("Spring planting"))
    }

    @Test
    fun aLiveIsCreatedOnItsPage() {
        val lives = list()
        lives.findViewById<android.view.View>(R.id.tvCreateLive).performClick()
        assertEquals(CreateLiveActivity::class.java.name, SpaceKit.awaitStarted(lives))
    }

    /** "books", where Mia is a plain member: her cards offer to sign up. */
    private fun booksLives() = SpaceKit.launch { LiveListActivity.start(it, "books") }.also {
        SpaceKit.expect(it, "Meet the author")
        // the cards drop a tap within 500 ms of the last one (LogUtils.isFastClick), maybe the last test's
        Thread.sleep(600)
    }

    private fun signed(liveId: String) = synchronized(SpaceKit.store) {
        SpaceKit.store.lives.first { it.get("liveId").asString == liveId }.get("signed")?.toString().orEmpty().contains("u1")
    }

    @Test
    fun aMemberSignsUpForAnUpcomingLive() {
        val lives = booksLives()
        SpaceKit.clickIn(lives, "Reading aloud", R.id.action)
        assertTrue(SpaceKit.waitFor { signed("live5") })
    }

    @Test
    fun aPaidLiveAsksForPaymentAndStaysUnpaid() {
        val lives = booksLives() as androidx.fragment.app.FragmentActivity
        SpaceKit.clickIn(lives, "Meet the author", R.id.action)
        fun pay() = lives.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }.filterIsInstance<PayDialog>().firstOrNull()
        assertTrue(SpaceKit.waitFor { pay()?.dialog?.isShowing == true })
        assertEquals(30, pay()!!.payInfo.price)
        SpaceKit.click(lives, SpaceKit.app.getString(R.string.pay_dialog_pay))
        assertTrue(SpaceKit.waitFor { pay() == null })
        // the payment stand-in answers unpaid: the server refuses the sign-up
        assertTrue(!signed("live6"))
    }
}
