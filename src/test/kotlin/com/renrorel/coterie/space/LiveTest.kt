/*
 * Robolectric tests of a space's lives on a screen 2000dp tall. They cover the live list and its
 * countdown, entering a live on air as a viewer, and the anchor's own room with its chat, pause,
 * end, resume, mute and removal. They also cover sharing the room's link, replays, and signing up
 * or paying for lives in the books space. The tests drive the screens through SpaceKit and
 * SpaceScreens and check the results in the local server's store, mostly under its lock. Another
 * viewer's messages go straight into the store's IM group through imSend, which throws ApiError
 * when the group refuses them.
 */
package com.renrorel.coterie.space

import com.renrorel.coterie.ui.tap
import com.renrorel.coterie.ui.scrolledTo
import android.Manifest
import android.content.ClipboardManager
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.lifecycle.ViewModelProvider
import android.widget.TextView
import com.renrorel.coterie.proxy.ShareTo
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.ui.browser.WebJsBridge
import com.renrorel.coterie.ui.browser.WebviewDialog
import com.renrorel.coterie.ui.home.coterie.live.ChatRoomViewModel
import com.renrorel.coterie.ui.home.coterie.live.SendLiveMessageDialog
import com.renrorel.coterie.widget.ShareTopicDialog
import com.renrorel.coterie.widget.dialog.PayDialog
import org.robolectric.shadows.ShadowDialog
import com.renrorel.coterie.R
import com.renrorel.coterie.ui.home.coterie.live.LiveActivity
import org.robolectric.Shadows.shadowOf
import com.renrorel.coterie.ui.browser.CreateLiveActivity
import com.renrorel.coterie.ui.home.coterie.live.LiveListActivity
import com.renrorel.coterie.ui.home.coterie.live.PlayLiveActivity
import com.renrorel.coterie.ui.home.coterie.live.ReplayLiveActivity
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.renrorel.coterie.server.ApiError
import com.renrorel.coterie.server.imSend
import com.renrorel.coterie.ui.home.coterie.SpaceScreens
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The lives of a space: Mia's upcoming one, Leo's on air and an ended one with its replay. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class LiveTest : SpaceCase() {
    /**
     * Opens the list of garden's lives and waits for the upcoming one's title, so every caller
     * starts from a loaded list.
     */
    private fun list() = SpaceKit.launch { LiveListActivity.start(it, "garden") }.also { SpaceKit.expect(it, "Spring planting") }

    /**
     * Taps the row showing the text and returns the class name that SpaceKit.awaitStarted reports
     * for the screen the list started.
     */
    private fun opens(text: String): String? {
        val lives = list()
        SpaceKit.click(lives, text)
        return SpaceKit.awaitStarted(lives)
    }

    @Test
    fun anUpcomingLiveCountsDownToItsStartInTheList() {
        val home = SpaceScreens.openGarden()
        lateinit var entry: View
        // Home shows one of two entries to the lives, action_live or action_living, and whichever
        // one is shown is kept for the tap.
        SpaceScreens.waitFor("the lives' entry") { listOf(R.id.action_live, R.id.action_living).map { SpaceScreens.feed(home).findViewById<View>(it) }.firstOrNull { it.isShown }?.also { entry = it } != null }
        entry.tap()
        val lives = SpaceKit.follow(home)
        SpaceKit.expect(lives, "Spring planting")
        var row: View? = SpaceKit.scrollTo(lives, "Spring planting")
        // Climbs from the title's view up through its parents until one holds the liveTime field,
        // and that view is the row.
        while (row?.findViewById<View>(R.id.liveTime) == null) row = row?.parent as View
        // the seed's start, in seconds like the list's countdown: hours, minutes and seconds left
        val hours = (2000500000 - System.currentTimeMillis() / 1000) / 3600
        assertEquals("$hours", row.findViewById<TextView>(R.id.liveTime).text.split(":").first())
        // and how many are watching, which no one is yet
        assertTrue("0 viewers" in com.renrorel.coterie.ui.AppScreens.texts(row))
    }

    @Test
    fun theReplaySwitchHidesAShownReplayAndTheListFollows() {
        val lives = list()
        checkNotNull(SpaceKit.scrollTo(lives, "Autumn bulbs"))
        SpaceKit.clickIn(lives, "Autumn bulbs", R.id.liveMore)
        SpaceKit.click(lives, "Hide replay")
        SpaceKit.click(lives, "OK")
        // The switch reaches the server, and live3's replayVisible becomes 0 in the store.
        assertTrue(SpaceKit.waitFor { synchronized(SpaceKit.store) { SpaceKit.store.lives.first { it.get("liveId").asString == "live3" }.get("replayVisible").asInt == 0 } })
        // the list is loaded again: the live's menu now offers to show the replay
        SpaceKit.waitFor(3000) { false }
        checkNotNull(SpaceKit.scrollTo(lives, "Autumn bulbs"))
        SpaceKit.clickIn(lives, "Autumn bulbs", R.id.liveMore)
        SpaceKit.click(lives, "Show replay")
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
        // Entering the room adds the signed-in user, u1, to live2's viewers in the store.
        assertTrue(SpaceKit.store.lives.first { it.get("liveId").asString == "live2" }.get("viewers").toString().contains("u1"))
    }

    @Test
    fun theLivesTitleOpensItsPageOverTheRoom() {
        val lives = list()
        SpaceKit.click(lives, "Potting herbs")
        val room = SpaceKit.follow(lives) as PlayLiveActivity
        val title = room.findViewById<View>(R.id.titleLL)
        // The test waits for the title to gain a click listener, so the tap does not land on a
        // title that has no handler yet.
        assertTrue(SpaceKit.waitFor { title.hasOnClickListeners() })
        title.tap()
        shadowOf(Looper.getMainLooper()).idle()
        val page = room.supportFragmentManager.fragments.filterIsInstance<WebviewDialog>().single()
        assertTrue(page.url.orEmpty().contains("live2"))
        // The page's WebView loaded exactly the URL that the dialog holds.
        assertEquals(page.url, shadowOf(page.requireView().findViewById<android.webkit.WebView>(R.id.webView)).lastLoadedUrl)
    }

    /** Mia's paused live, in her anchor's room, once she is in its chat. */
    private fun myRoom(): LiveActivity {
        // Camera and microphone are granted before the anchor's room opens.
        shadowOf(SpaceKit.app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val lives = list()
        SpaceKit.click(lives, "Evening questions")
        val room = SpaceKit.follow(lives) as LiveActivity
        val chat = ViewModelProvider(room).get(ChatRoomViewModel::class.java)
        // her coming in is the chat's first line
        assertTrue(SpaceKit.waitFor { chat.messages().value?.isNotEmpty() == true && room.findViewById<View>(R.id.llEdit) != null })
        return room
    }

    /** [text] typed in the room's chat input and sent. */
    private fun say(room: androidx.fragment.app.FragmentActivity, text: String) {
        room.findViewById<View>(R.id.llEdit).tap()
        shadowOf(Looper.getMainLooper()).idle()
        // The chat input is a dialog fragment that the tap on llEdit adds; idling the looper first
        // lets it be committed, so single() finds it.
        val input = room.supportFragmentManager.fragments.filterIsInstance<SendLiveMessageDialog>().single().requireView()
        input.findViewById<EditText>(R.id.etLiveMessage).setText(text)
        input.findViewById<View>(R.id.tvLiveSend).tap()
    }

    /** Leo says [text] in the chat group of [liveId] from his own phone (through the IM service). */
    private fun leoSays(liveId: String, text: String) = synchronized(SpaceKit.store) {
        // Puts a text message from u2 into the live's IM group in the store; a refusal comes back
        // as an ApiError thrown from this call.
        SpaceKit.store.imSend(liveId, "u2", JsonArray().apply { add(JsonObject().apply { addProperty("type", "text"); addProperty("text", text) }) })
    }

    @Test
    fun theAnchorSaysSomethingInTheRoomsChat() {
        val room = myRoom()
        say(room, "Basil or mint?")
        SpaceKit.expect(room, "Mia: Basil or mint?")
    }

    @Test
    fun aViewerChatsInALiveOnAir() {
        val lives = list()
        SpaceKit.click(lives, "Potting herbs")
        val room = SpaceKit.follow(lives) as PlayLiveActivity
        // the room's state comes to her through the IM group: its chat shows
        assertTrue(SpaceKit.waitFor { room.findViewById<View>(R.id.llEdit) != null })
        say(room, "Which soil?")
        SpaceKit.expect(room, "Mia: Which soil?")
        // The message also reached the IM group in the store, sent by u1.
        assertTrue(synchronized(SpaceKit.store) { SpaceKit.store.imMessages.any { it.get("from").asString == "u1" && "Which soil?" in it.toString() } })
        leoSays("live2", "Peat-free")
        SpaceKit.expect(room, "Leo: Peat-free")
    }

    @Test
    fun anAdminWatchingPausesTheLive() {
        val lives = list()
        SpaceKit.click(lives, "Potting herbs")
        val room = SpaceKit.follow(lives) as PlayLiveActivity
        assertTrue(SpaceKit.waitFor { room.findViewById<View>(R.id.llEdit) != null })
        room.findViewById<View>(R.id.setting).tap()
        room.findViewById<View>(R.id.pause).tap()
        SpaceKit.click(room, "OK")
        // Pausing from the viewer's room sets live2's status to 4 in the store.
        assertTrue(SpaceKit.waitFor { synchronized(SpaceKit.store) { SpaceKit.store.lives.first { it.get("liveId").asString == "live2" }.get("status").asInt == 4 } })
    }

    @Test
    fun theAnchorEndsHerLive() {
        val room = myRoom()
        room.findViewById<View>(R.id.setting).tap()
        room.findViewById<View>(R.id.finish).tap()
        SpaceKit.click(room, "OK")
        // Ending the live sets live4's status to 3, and the room then shows the live-over text.
        assertTrue(SpaceKit.waitFor { synchronized(SpaceKit.store) { SpaceKit.store.lives.first { it.get("liveId").asString == "live4" }.get("status").asInt == 3 } })
        SpaceKit.expect(room, SpaceKit.app.getString(R.string.live_over))
        // the paused state and the anchor's controls went with it
        assertTrue(SpaceKit.texts(room).none { it == SpaceKit.app.getString(R.string.live_pausing) || it == SpaceKit.app.getString(R.string.pause) })
    }

    /** Leo, let into Mia's paused live, says something there; Mia opens the menu of his message. */
    private fun leosMessageMenu(): LiveActivity {
        // Gson's add replaces any viewers list that live4 already had with one holding only u2;
        // this happens before the room opens.
        synchronized(SpaceKit.store) { SpaceKit.store.lives.first { it.get("liveId").asString == "live4" }.add("viewers", JsonArray().apply { add("u2") }) }
        val room = myRoom()
        leoSays("live4", "Can I ask?")
        SpaceKit.expect(room, "Leo: Can I ask?")
        SpaceKit.click(room, "Leo: Can I ask?")
        return room
    }

    @Test
    fun aMemberWatchingIsToldSheWasMuted() {
        // Leo's "Reading aloud" in "books", where Mia is a plain member, goes on air
        synchronized(SpaceKit.store) { SpaceKit.store.lives.first { it.get("liveId").asString == "live5" }.addProperty("status", 2) }
        val lives = booksLives()
        SpaceKit.click(lives, "Reading aloud")
        val room = SpaceKit.follow(lives) as PlayLiveActivity
        assertTrue(SpaceKit.waitFor { room.findViewById<View>(R.id.llEdit) != null })
        // Leo mutes her from his phone
        val mute = java.net.URL(System.getProperty("coterie.server") + "v3/live/forbidden").openConnection() as java.net.HttpURLConnection
        mute.requestMethod = "POST"
        mute.doOutput = true
        mute.setRequestProperty("Authorization", "token token-leo")
        mute.setRequestProperty("Content-Type", "application/json")
        mute.outputStream.use { it.write("""{"groupId": "live5", "userId": "u1", "forbidden": 1}""".toByteArray()) }
        assertEquals(200, mute.responseCode)
        // The muted member's room then shows the muted notice.
        SpaceKit.expect(room, SpaceKit.app.getString(R.string.im_shut_up))
    }

    @Test
    fun theAnchorMutesAViewerFromHisMessage() {
        val room = leosMessageMenu()
        SpaceKit.click(room, SpaceKit.app.getString(R.string.ban_user))
        // Banning adds u2 to live4's forbidden list in the store.
        assertTrue(SpaceKit.waitFor { synchronized(SpaceKit.store) { "u2" in SpaceKit.store.lives.first { it.get("liveId").asString == "live4" }.get("forbidden")?.toString().orEmpty() } })
        // the IM group no longer takes his texts
        val refused = runCatching { leoSays("live4", "Hello?") }.exceptionOrNull() as ApiError
        // The group refuses his next text with the code 10017, given as a string.
        assertEquals("10017", refused.code)
    }

    @Test
    fun theAnchorRemovesAViewerFromHisMessage() {
        val room = leosMessageMenu()
        SpaceKit.click(room, SpaceKit.app.getString(R.string.live_kick_out))
        assertTrue(SpaceKit.waitFor { synchronized(SpaceKit.store) { "u2" in SpaceKit.store.lives.first { it.get("liveId").asString == "live4" }.get("kicked")?.toString().orEmpty() } })
        // After a removal, the refusal's code, read as a number, is 10007.
        assertEquals(10007, runCatching { leoSays("live4", "Hello?") }.exceptionOrNull().let { (it as ApiError).code.toInt() })
    }

    @Test
    fun theRoomIsSharedByItsLink() {
        val room = myRoom()
        room.findViewById<View>(R.id.share).tap()
        assertTrue(SpaceKit.waitFor { ShadowDialog.getLatestDialog() is ShareTopicDialog && ShadowDialog.getLatestDialog().isShowing })
        val sheet = ShadowDialog.getLatestDialog() as ShareTopicDialog
        // The sheet's copy label is looked up in share_targets by ShareTo.COPY_URL's ordinal, so
        // that array and the enum must keep the same order.
        val copy = SpaceKit.app.resources.getStringArray(R.array.share_targets)[ShareTo.COPY_URL.ordinal]
        var item: View? = SpaceKit.all(sheet.window!!.decorView).first { it is TextView && it.text.toString() == copy }
        // The label itself may not take taps, so the loop climbs to the nearest ancestor that has
        // a click listener.
        while (item != null && !item.hasOnClickListeners()) item = item.parent as? View
        checkNotNull(item).tap()
        val clipboard = SpaceKit.app.getSystemService(ClipboardManager::class.java)
        // The copied link names live4's room.
        assertTrue(SpaceKit.waitFor { clipboard.text?.contains("live/live4") == true })
    }

    @Test
    fun theAnchorResumesAPausedLive() {
        shadowOf(SpaceKit.app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val lives = list()
        SpaceKit.click(lives, "Evening questions")
        val room = SpaceKit.follow(lives)
        assertEquals(LiveActivity::class.java, room.javaClass)
        room.findViewById<android.view.View>(R.id.fullStartText).tap()
        SpaceKit.click(room, "OK")
        // Resuming sets live4's status back to 2 in the store.
        assertTrue(SpaceKit.waitFor { synchronized(SpaceKit.store) { SpaceKit.store.lives.first { it.get("liveId").asString == "live4" }.get("status").asInt == 2 } })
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
        replay.findViewById<View>(ViewIds.titleLL).tap()
        shadowOf(Looper.getMainLooper()).idle()
        val help = replay.supportFragmentManager.fragments.filterIsInstance<WebviewDialog>().single()
        assertTrue(help.url.orEmpty().contains("live3"))
    }

    @Test
    fun theAnchorsUpcomingLiveOpensItsPage() {
        assertEquals(CreateLiveActivity::class.java.name, opens("Spring planting"))
    }

    @Test
    fun theAnchorStartsHerLiveFromItsPage() {
        shadowOf(SpaceKit.app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val lives = list()
        SpaceKit.click(lives, "Spring planting")
        val page = SpaceKit.follow(lives)
        // the page's "enter the room" (its script calls the app; a second call within 1 s is dropped)
        Thread.sleep(1100)
        (shadowOf(SpaceKit.first<android.webkit.WebView>(page.window.decorView)).getJavascriptInterface("webViewApp") as WebJsBridge).showLiveRoom("live1")
        val room = SpaceKit.follow(page) as LiveActivity
        // Before the live starts, the room shows its fullStart cover.
        assertEquals(View.VISIBLE, room.findViewById<View>(R.id.fullStart).visibility)
        room.findViewById<View>(R.id.fullStartText).tap()
        SpaceKit.click(room, "OK")
        assertTrue(SpaceKit.waitFor { synchronized(SpaceKit.store) { SpaceKit.store.lives.first { it.get("liveId").asString == "live1" }.get("status").asInt == 2 } })
        // on air once the room's state comes back through its chat group
        assertTrue(SpaceKit.waitFor { room.findViewById<View>(R.id.fullStart).visibility != View.VISIBLE })
    }

    @Test
    fun aLiveIsCreatedOnItsPage() {
        val lives = list()
        lives.findViewById<android.view.View>(R.id.tvCreateLive).tap()
        // The create button on the list starts the page for creating a live.
        assertEquals(CreateLiveActivity::class.java.name, SpaceKit.awaitStarted(lives))
    }

    /** "books", where Mia is a plain member: her cards offer to sign up. */
    private fun booksLives() = SpaceKit.launch { LiveListActivity.start(it, "books") }.also {
        SpaceKit.expect(it, "Meet the author")
        // the cards drop a tap within 500 ms of the last one (LogUtils.isFastClick), maybe the last test's
        Thread.sleep(600)
    }

    /**
     * True when the live's signed list in the store mentions u1; a missing list counts as not
     * signed.
     */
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
    fun aMemberSignsUpOnHomesLiveCard() {
        val home = SpaceScreens.openSpace("books", "Reading Circle", "This month's book")
        lateinit var card: View
        SpaceScreens.waitFor("the live card") { SpaceScreens.row(home, "Reading aloud")?.also { card = it } != null }
        // Waits past the 500 ms tap rule before scrolling to the card's button and tapping it.
        Thread.sleep(600)
        card.findViewById<View>(R.id.action).scrolledTo()
        // the feed may lay the card out anew as it scrolls
        SpaceScreens.row(home, "Reading aloud")!!.findViewById<View>(R.id.action).tap()
        assertTrue(SpaceKit.waitFor { signed("live5") })
    }

    @Test
    fun aPaidLiveAsksForPaymentAndStaysUnpaid() {
        val lives = booksLives() as androidx.fragment.app.FragmentActivity
        SpaceKit.clickIn(lives, "Meet the author", R.id.action)
        // PayDialog sits as a child fragment of one of the screen's fragments, so the search goes
        // one level down; it gives null once the dialog is gone.
        fun pay() = lives.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }.filterIsInstance<PayDialog>().firstOrNull()
        assertTrue(SpaceKit.waitFor { pay()?.dialog?.isShowing == true })
        // The dialog's payment info for the paid live carries a price of 30.
        assertEquals(30, pay()!!.payInfo.price)
        SpaceKit.click(lives, SpaceKit.app.getString(R.string.pay_dialog_pay))
        // The dialog closes once the pay button's request has been answered.
        assertTrue(SpaceKit.waitFor { pay() == null })
        // the payment stand-in answers unpaid: the server refuses the sign-up
        assertTrue(!signed("live6"))
    }
}
