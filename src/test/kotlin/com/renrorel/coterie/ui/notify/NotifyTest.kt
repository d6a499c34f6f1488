/*
 * Tests the notification tab of the home screen, the join requests of a space and the notices,
 * each driving real activities under Robolectric against one local server. Data is seeded or read
 * straight from the server's store under its lock, the screens are polled with AppScreens.waitFor,
 * and rows are found by a text they show. Launched intents are caught with AppScreens.started and
 * opened with AppScreens.open, so a test follows the app screen by screen. settle runs after every
 * test so that late answers don't reach the next test's screens.
 */
package com.renrorel.coterie.ui.notify

import com.renrorel.coterie.ui.tap
import com.renrorel.coterie.ui.scrolledTo
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.shadows.ShadowDialog
import com.google.gson.JsonObject
import com.renrorel.coterie.NewHomeActivity
import com.renrorel.coterie.R
import com.renrorel.coterie.server.string
import com.renrorel.coterie.ui.home.coterie.notices.NoticesListActivity
import com.renrorel.coterie.widget.NoticeLinearLayout
import com.renrorel.coterie.start.LocalServer
import com.renrorel.coterie.ui.AppScreens
import com.renrorel.coterie.ui.AppScreens.app
import com.renrorel.coterie.ui.AppScreens.store
import com.renrorel.coterie.ui.im.ImChatTest
import com.renrorel.coterie.utils.IntentKeys
import com.renrorel.coterie.widget.navigation.BottomTabView
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The notification tab of home and the join requests of a space. */
@RunWith(RobolectricTestRunner::class)
class NotifyTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() = LocalServer.start()
    }

    // an answer still on its way as a test ends (an approval, a reply, a home of an earlier test hearing its events)
    // would reach its screens while the next test's application is set up
    @After
    fun settle() = LocalServer.settle()

    @Test
    fun theNotificationTabListsTheSpaceInteractions() {
        // homeTab is handed a lambda that picks the notification tab of the home it opens.
        val home = ImChatTest.homeTab { it.notifyTab }
        // headed by who commented, his words below
        AppScreens.waitFor("Leo's comment") { AppScreens.row(home.window.decorView, "Mine are flowering already") != null }
        // The row found by the comment's words has all its texts gathered, so the heading and the
        // words can be checked together.
        val texts = AppScreens.texts(AppScreens.row(home.window.decorView, "Mine are flowering already")!!)
        // The collected texts go into the failure message, so a failing run shows what the row did
        // hold.
        assertTrue(texts.toString(), "Leo commented on your topic" in texts && "Mine are flowering already" in texts)
    }

    @Test
    fun anInteractionOpensItsTopic() {
        val home = ImChatTest.homeTab { it.notifyTab }
        AppScreens.waitFor("Leo's comment") { AppScreens.row(home.window.decorView, "Mine are flowering already") != null }
        // Tapping the row itself, not a button inside it, is what opens the topic.
        AppScreens.row(home.window.decorView, "Mine are flowering already")!!.tap()
        var intent: Intent? = null
        // The started intent is kept, and must carry topic t2 as its topic_id extra.
        AppScreens.waitFor("the topic") { AppScreens.started(home)?.also { intent = it } != null }
        assertEquals("t2", intent!!.getStringExtra("topic_id"))
    }

    /** Mia's home, online, as she starts the app. */
    private fun miasHome(): org.robolectric.android.controller.ActivityController<NewHomeActivity> {
        // The app is switched online before login, so the home built below loads live data.
        com.renrorel.coterie.start.Launcher.online()
        AppScreens.loginAsMia()
        // buildActivity(...).setup() takes the home through create, start and resume; the
        // controller is returned so that tests can later hand the running home a new intent.
        return org.robolectric.Robolectric.buildActivity(NewHomeActivity::class.java, Intent(app, NewHomeActivity::class.java)).setup()
    }

    /** Leo comments on Mia's topic while she is in another space: it stays unread till she sees its row. */
    @Test
    fun anInteractionIsReadOnceItsTabIsSeen() {
        val controller = miasHome()
        val home = controller.get()
        // An empty identifier means the home has not picked a space yet, so the wait holds until
        // the first space is shown.
        AppScreens.waitFor("the first of Mia's spaces") { home.currentIdentifier().isNotEmpty() }
        // Leo's comment is posted after the home is running, so its notification comes in while
        // Mia looks at another space.
        AppScreens.post("token-leo", "v2/garden/topics/t1/comments", """{"content": "Lovely welcome"}""")
        // The read flag is taken from the latest notification for topic t1, the one Leo's comment
        // made; last throws if there is none.
        val read = { synchronized(store) { store.notifications.last { it.string("topic") == "t1" }.get("read").asBoolean } }
        NewHomeActivity.openSpace(home, com.renrorel.coterie.model.Coterie().apply { identifier = "garden"; name = "Garden Club" })
        // generateSequence keeps calling started until it returns null, so last gives the newest
        // launched intent; last throws if none was started. newIntent then hands it to the home
        // that is already running.
        controller.newIntent(generateSequence { AppScreens.started(home) }.last())
        AppScreens.waitFor("the garden's feed") { home.currentIdentifier() == "garden" && AppScreens.row(home.window.decorView, "Tomatoes in May") != null }
        // The half second and the idle let any pending work run, so the flag is checked after
        // anything that could mark the comment read early.
        Thread.sleep(500)
        AppScreens.idle()
        assertEquals(false, read())
        val tabs = home.findViewById<BottomTabView>(R.id.navigationTab)
        // The notification tab is chosen by its index among the bottom tabs' children.
        tabs.getChildAt(home.notifyTab).tap()
        AppScreens.waitFor("Leo's comment") { AppScreens.row(home.window.decorView, "Lovely welcome") != null }
        // An unread row is drawn with the color_00bcb8_3 background, so this proves the comment
        // was still unread when its row came on screen.
        assertEquals(app.getColor(R.color.color_00bcb8_3), (AppScreens.row(home.window.decorView, "Lovely welcome")!!.background as android.graphics.drawable.ColorDrawable).color)
        // Leaving the tab after its row was seen marks the comment read; the check follows the tap
        // with no wait.
        tabs.getChildAt(home.coterieTab).tap()
        assertEquals(true, read())
    }

    @Test
    fun theNotificationTabFollowsTheSpaceShown() {
        val controller = miasHome()
        val home = controller.get()
        val tabs = home.findViewById<BottomTabView>(R.id.navigationTab)
        AppScreens.waitFor("the first of Mia's spaces") { home.currentIdentifier().isNotEmpty() }
        assertTrue(home.currentIdentifier() != "garden")
        tabs.getChildAt(home.notifyTab).tap()
        // The notification tab first loads for the space shown at start, before the space changes.
        AppScreens.idle(500)
        // the garden is shown from the spaces tab
        tabs.getChildAt(home.coterieTab).tap()
        NewHomeActivity.openSpace(home, com.renrorel.coterie.model.Coterie().apply { identifier = "garden"; name = "Garden Club" })
        // As above, the newest started intent is handed to the running home so that it switches to
        // the garden.
        controller.newIntent(generateSequence { AppScreens.started(home) }.last())
        tabs.getChildAt(home.notifyTab).tap()

        // Leo's garden comment showing up means the tab reloaded for the space now shown.
        AppScreens.waitFor("Leo's comment") { AppScreens.row(home.window.decorView, "Mine are flowering already") != null }
    }

    @Test
    fun aNotificationIsDeletedFromTheTab() {
        synchronized(store) {
            // A like from u2 on topic t1 is seeded under its own id, so the deletion can be
            // checked by that id alone.
            store.notifications += JsonObject().apply {
                addProperty("id", "n-del"); addProperty("user", "u1"); addProperty("identifier", "garden"); addProperty("type", "like")
                addProperty("from", "u2"); addProperty("topic", "t1"); addProperty("content", "Nice welcome"); addProperty("created_ts", 1700000600)
            }
        }
        val home = ImChatTest.homeTab { it.notifyTab }
        AppScreens.waitFor("the notification") { AppScreens.row(home.window.decorView, "Nice welcome") != null }
        // The delete button inside the row is tapped, not the row, which would open the topic.
        AppScreens.row(home.window.decorView, "Nice welcome")!!.findViewById<View>(R.id.delete).tap()
        // The test waits for the server to drop the notification; the screen is not checked.
        AppScreens.waitFor("its deletion") { synchronized(store) { store.notifications.none { it.string("id") == "n-del" } } }
    }

    /** A notice from no one, its words longer than a line: they head its row all the same. */
    @Test
    fun aLongNotificationFromNoOneShowsItsWords() {
        // Five copies of a 58-character sentence make 290 characters, and trim drops only the
        // final space, leaving 289.
        val words = "The tap by the gate is off on Sunday morning for repairs. ".repeat(5).trim()
        synchronized(store) {
            store.notifications += JsonObject().apply {
                addProperty("id", "n-long"); addProperty("user", "u1"); addProperty("identifier", "garden"); addProperty("type", "notice")
                addProperty("content", words); addProperty("body", "Fill your cans on Saturday"); addProperty("created_ts", 1700000700)
            }
        }
        // The seeded notice is removed in finally, so a failed check doesn't leave it in the store
        // for later tests.
        try {
            val home = ImChatTest.homeTab { it.notifyTab }
            AppScreens.waitFor("the notice") { AppScreens.row(home.window.decorView, "Fill your cans on Saturday") != null }
            val texts = AppScreens.texts(AppScreens.row(home.window.decorView, "Fill your cans on Saturday")!!)
            // The whole long text must appear among the row's texts, not only its start.
            assertTrue(texts.toString(), words in texts)
        } finally {
            synchronized(store) { store.notifications.removeAll { it.string("id") == "n-long" } }
        }
    }

    /** A new user's request to join the garden, opened from Mia's list of requests. */
    private fun requestDetail(id: String, name: String, content: String): ApplyDetailActivity {
        // The applicant is created with the token "token-" plus the id before Mia logs in, so the
        // request is waiting in her list.
        AppScreens.applicant(id, name, "token-$id", content)
        AppScreens.loginAsMia()
        // The list is opened for the garden, passing its identifier under the key
        // JoinRequestActivity reads.
        val requests = AppScreens.open(JoinRequestActivity::class.java,
            Intent(app, JoinRequestActivity::class.java).putExtra(IntentKeys.Keys.getIdentifierKey, "garden"))
        AppScreens.waitFor("$name's request") { AppScreens.row(requests.window.decorView, name) != null }
        AppScreens.row(requests.window.decorView, name)!!.tap()
        var intent: Intent? = null
        AppScreens.waitFor("the detail screen") { AppScreens.started(requests)?.also { intent = it } != null }
        val detail = AppScreens.open(ApplyDetailActivity::class.java, intent!!)
        // The wait holds until the detail shows the request's words, so callers get a loaded
        // screen.
        AppScreens.waitFor("the request's detail") { AppScreens.shows(detail, content) }
        return detail
    }

    /**
     * Depth-first search for the first EditText under a view; returns null when the tree has none.
     */
    private fun edit(v: View): EditText? =
        v as? EditText ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { edit(g.getChildAt(it)) } }

    /**
     * The newest request of that user, read under the store's lock; nesting it inside another
     * synchronized(store) is allowed because JVM monitors are reentrant, and last throws if the
     * user has none.
     */
    private fun apply(id: String) = synchronized(store) { store.applies.last { it.string("user") == id } }

    @Test
    fun aManagerRepliesToARequestInItsDetail() {
        val detail = requestDetail("u-bo", "Bo", "I read a lot")
        // The reply button may be below the fold, so it is scrolled into view before the tap.
        detail.findViewById<View>(R.id.button).scrolledTo().tap()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The dialog's text field is found by walking its window, since no id is used here.
        edit(dialog.window!!.decorView)!!.setText("Which books?")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).tap()
        // The reply is looked for anywhere in the request's JSON, whatever field holds it.
        AppScreens.waitFor("the reply") { synchronized(store) { apply("u-bo").toString().contains("Which books?") } }
    }

    @Test
    fun aManagerRejectsARequestInItsDetail() {
        val detail = requestDetail("u-cy", "Cy", "Let me in")
        val list = detail.findViewById<RecyclerView>(R.id.recyclerView)
        // A RecyclerView only lays out the rows near its scroll position, so it is scrolled to the
        // last item before the disagree row is searched for.
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        AppScreens.idle()
        AppScreens.row(list, "Disagree")!!.findViewById<View>(R.id.disagree).tap()
        AppScreens.waitFor("the rejection") { apply("u-cy").string("state") == "rejected" }
        // the server's answer reaches the screen after the server holds the rejection
        AppScreens.waitFor("the detail to close") { detail.isFinishing }
    }

    @Test
    fun aManagerApprovesAJoinRequest() {
        // Ann's request is created under her own token before Mia logs in, so it is in the list
        // when it opens.
        AppScreens.applicant("u-ann", "Ann", "token-ann", "I grow herbs")
        AppScreens.loginAsMia()
        val requests = AppScreens.open(JoinRequestActivity::class.java,
            Intent(app, JoinRequestActivity::class.java).putExtra(IntentKeys.Keys.getIdentifierKey, "garden"))
        AppScreens.waitFor("Ann's request") { AppScreens.row(requests.window.decorView, "Ann") != null }
        // The applyLayout part of Ann's row is what approves; the checks below read the result
        // from the store.
        AppScreens.row(requests.window.decorView, "Ann")!!.findViewById<android.view.View>(R.id.applyLayout).tap()

        // Membership appearing in the garden is the sign that the approval reached the server.
        AppScreens.waitFor("Ann in the garden") { synchronized(store) { store.member("garden", "u-ann") != null } }
        assertEquals("approved", synchronized(store) { store.applies.last { it.string("user") == "u-ann" }.string("state") })
    }

    @Test
    fun aManagerIgnoresAJoinRequestThenDeletesIt() {
        AppScreens.applicant("u-ed", "Ed", "token-u-ed", "Ed digs")
        AppScreens.loginAsMia()
        val requests = AppScreens.open(JoinRequestActivity::class.java,
            Intent(app, JoinRequestActivity::class.java).putExtra(IntentKeys.Keys.getIdentifierKey, "garden"))
        AppScreens.waitFor("Ed's request") { AppScreens.row(requests.window.decorView, "Ed digs") != null }
        // One button serves both steps: the first tap ignores the request, and after the answer
        // the same button deletes it.
        AppScreens.row(requests.window.decorView, "Ed digs")!!.findViewById<View>(R.id.ignore_delete).scrolledTo().tap()
        // The ignore is checked in the store first, before the screen is expected to change.
        AppScreens.waitFor("the request ignored") { apply("u-ed").string("state") == "ignored" }
        // the row turns to a delete button once the app has the answer
        AppScreens.waitFor("the ignored row") { AppScreens.row(requests.window.decorView, "Ed digs")?.findViewById<View>(R.id.delete)?.visibility == View.GONE }
        // The second tap on the same button is the one that deletes.
        AppScreens.row(requests.window.decorView, "Ed digs")!!.findViewById<View>(R.id.ignore_delete).scrolledTo().tap()
        // Deletion means no request of u-ed is left in the store at all.
        AppScreens.waitFor("the request deleted") { synchronized(store) { store.applies.none { it.string("user") == "u-ed" } } }
    }

    @Test
    fun theRequestsToAllOfMiasSpacesOpenWithoutASpace() {
        AppScreens.applicant("u-gus", "Gus", "token-u-gus", "Gus plants")
        AppScreens.loginAsMia()
        // An empty identifier opens the requests of every space Mia manages, with no space given.
        val requests = AppScreens.open(JoinRequestActivity::class.java, Intent(app, JoinRequestActivity::class.java).putExtra(IntentKeys.Keys.getIdentifierKey, ""))
        AppScreens.waitFor("Gus's request") { AppScreens.row(requests.window.decorView, "Gus plants") != null }
    }

    @Test
    fun theEarlierRequestsOfAnApplicantOpenFromTheDetail() {
        // This first call makes Hal's earlier request; requestDetail below makes a second one and
        // opens its detail.
        AppScreens.applicant("u-hal", "Hal", "token-u-hal", "Hal tries once")
        val detail = requestDetail("u-hal", "Hal", "Hal tries again")
        // The history link is polled until it is shown, since it appears only once the detail has
        // loaded Hal's history.
        AppScreens.waitFor("the history link") { detail.findViewById<View>(R.id.historyInfo)?.isShown == true }
        detail.findViewById<View>(R.id.historyInfo).tap()
        var intent: Intent? = null
        AppScreens.waitFor("Hal's requests") { AppScreens.started(detail)?.also { intent = it } != null }
        val earlier = AppScreens.open(JoinRequestActivity::class.java, intent!!)
        AppScreens.waitFor("the earlier request") { AppScreens.row(earlier.window.decorView, "Hal tries once") != null }
        // The earlier list must hold the first request but not the one whose detail led there.
        assertTrue(AppScreens.row(earlier.window.decorView, "Hal tries again") == null)
    }

    @Test
    fun theSpacesNoticesOpenInTheirList() {
        // This test starts from the spaces tab, where the notices box sits.
        val home = ImChatTest.homeTab { it.coterieTab }
        var notices: NoticeLinearLayout? = null
        // Depth-first search for the first NoticeLinearLayout under a view, or null if there is
        // none.
        fun find(v: View): NoticeLinearLayout? = v as? NoticeLinearLayout ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        // The box is kept only once it is shown, so the tap below hits a visible view.
        AppScreens.waitFor("the notices box") { find(home.window.decorView)?.takeIf { it.isShown }?.also { notices = it } != null }
        notices!!.scrolledTo().tap()
        var intent: Intent? = null
        AppScreens.waitFor("the notices list") { AppScreens.started(home)?.also { intent = it } != null }
        val list = AppScreens.open(NoticesListActivity::class.java, intent!!)
        // The notice is looked for in the list's own RecyclerView, not in the whole window.
        AppScreens.waitFor("the welcome notice") { AppScreens.row(list.findViewById(R.id.recyclerView), "Welcome") != null }
    }

    @Test
    fun aPictureFromTheNotificationHelperOpensInThePreview() {
        synchronized(store) {
            // A helper notice and a notification with an 80 by 60 image attachment are seeded for
            // the garden; the notice makes the helper's row appear in the chats tab.
            store.notices += JsonObject().apply {
                addProperty("identifier", "garden"); addProperty("producerType", "notification_helper"); addProperty("title", "Helper")
                addProperty("content", "Our new bed"); addProperty("createTime", 1700000100000); addProperty("unReadShowType", 1); addProperty("unReadCount", 1)
            }
            store.notifications += JsonObject().apply {
                addProperty("id", "n-pic"); addProperty("user", "u1"); addProperty("identifier", "garden"); addProperty("producerType", "notification_helper")
                addProperty("type", "notice"); addProperty("content", "Our new bed"); addProperty("created_ts", 1700000100)
                add("attachment", JsonObject().apply { addProperty("type", "image"); addProperty("url", "https://img.test/bed.png"); addProperty("width", 80); addProperty("height", 60) })
            }
        }
        // The helper's row lives in the chats tab, so that tab is opened.
        val home = ImChatTest.homeTab { it.imTab }
        AppScreens.waitFor("the helper's row") { AppScreens.row(home.window.decorView, "Our new bed") != null }
        AppScreens.row(home.window.decorView, "Our new bed")!!.tap()
        // The picture is the view whose tag under R.id.image is a NewNotify; the search returns
        // the first such view found depth-first, or null.
        fun picture(v: View): View? = v.takeIf { it.getTag(R.id.image) is com.renrorel.coterie.model.NewNotify }
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { picture(g.getChildAt(it)) } }
        AppScreens.waitFor("the helper's picture") { picture(home.window.decorView)?.isShown == true }
        picture(home.window.decorView)!!.tap()
        var intent: Intent? = null
        AppScreens.waitFor("the preview") { AppScreens.started(home)?.also { intent = it } != null }
        // Tapping the picture must start the photo preview activity.
        assertEquals(com.renrorel.coterie.ui.home.coterie.feed.PhotoPreviewActivity::class.java.name, intent!!.component!!.className)
    }
}
