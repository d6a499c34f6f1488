/*
 * Drives the space home in Robolectric against a local server that is started once for the whole
 * class. It checks that taps on the feed's cards, header, label strip, sort row and notices either
 * change LocalServer.store or start the expected activity, dialog or sheet. Each test opens home
 * afresh through the SpaceScreens helpers. Because loading is asynchronous, each test polls with
 * waitFor until the outcome shows. Outcomes are read from the started intent, the drawn view tree
 * or the store. Tests that seed the store do so under the store's lock and before opening home, so
 * the first load already sees the change.
 */
package com.renrorel.coterie.ui.home.coterie.feed

import com.renrorel.coterie.ui.tap
import com.renrorel.coterie.ui.scrolledTo
import android.app.Activity
import android.view.View
import com.renrorel.coterie.R
import com.renrorel.coterie.start.LocalServer
import com.renrorel.coterie.ui.home.coterie.SpaceScreens.feed
import com.renrorel.coterie.ui.home.coterie.SpaceScreens.draw
import com.renrorel.coterie.ui.AppScreens
import com.renrorel.coterie.ui.home.coterie.SpaceScreens.open
import com.renrorel.coterie.ui.home.coterie.setting.CoterieUserListActivity
import com.renrorel.coterie.ui.home.coterie.setting.LabelSetActivity
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.coterie.ui.home.coterie.SpaceScreens.openGarden
import com.renrorel.coterie.ui.home.coterie.SpaceScreens.openSpace
import com.renrorel.coterie.ui.home.coterie.SpaceScreens.row
import com.renrorel.coterie.ui.home.coterie.SpaceScreens.shows
import com.renrorel.coterie.ui.home.coterie.SpaceScreens.started
import com.renrorel.coterie.ui.home.coterie.SpaceScreens.waitFor
import com.renrorel.coterie.ui.home.coterie.detail.CoterieDetailActivity
import com.renrorel.coterie.ui.home.coterie.search.CoterieSearchActivity
import com.renrorel.coterie.utils.Param
import com.renrorel.coterie.widget.dialog.PayDialog
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The space home (CoterieFragment and its TopicsFragment pages) as Mia sees it after login. */
@RunWith(RobolectricTestRunner::class)
class CoterieFeedTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() = LocalServer.start()
    }

    /**
     * Every test that uses this helper starts in the garden space, which is why the search test
     * expects the identifier "garden".
     */
    private fun openFeed() = openGarden()

    /** The feed of [identifier] in home (the space shown first may be laid over or under it). */
    private fun spaceFeed(home: com.renrorel.coterie.NewHomeActivity, identifier: String) =
        home.getNavHostFragment(home.coterieTab)!!.childFragmentManager.fragments.single().childFragmentManager.fragments
            .last { (it.arguments?.getSerializable("coterie") as? com.renrorel.coterie.model.Coterie)?.identifier == identifier }

    @Test
    fun homeShowsTheSpaceAndItsTopics() {
        val home = openFeed()
        assertEquals(true, shows(home, "Garden Club"))
    }

    @Test
    fun likeOnACardTogglesTheLikeOnTheServer() {
        val home = openFeed()
        // A lambda, so each call rereads the store. It checks whether user u1 is among the likes
        // stored under "topic:t2". A missing key counts as an empty set.
        val likers = { LocalServer.store.likes["topic:t2"].orEmpty().contains("u1") }
        // Capturing the starting state lets the test pass whichever way the toggle goes, liked to
        // unliked or the reverse.
        val before = likers()
        row(home, "Tomatoes in May")!!.findViewById<View>(R.id.likeImageLayout).scrolledTo().tap()
        // Polls until the stored like state differs from the one captured before the tap.
        waitFor("the like to reach the server") { likers() != before }
    }

    @Test
    fun tappingACardOpensTheTopic() {
        val home = openFeed()
        row(home, "Tomatoes in May")!!.findViewById<View>(R.id.contentLayout).scrolledTo().tap()
        val intent = started(home)!!
        assertEquals(CoterieDetailActivity::class.java.name, intent.component!!.className)
        // "t2" is the same topic id the like test reads its likes under, the one behind the
        // "Tomatoes in May" card.
        assertEquals("t2", intent.getStringExtra("topic_id"))
    }

    @Test
    fun searchButtonOpensTheSpaceSearch() {
        val home = openFeed()
        feed(home).findViewById<View>(R.id.action_search).tap()
        val intent = started(home)
        assertNotEquals(null, intent)
        assertEquals(CoterieSearchActivity::class.java.name, intent!!.component!!.className)
        // The search is scoped to the open space, so the identifier extra must be the garden's.
        assertEquals("garden", intent.getStringExtra(Param.IDENTIFIER))
    }

    @Test
    fun theMemberCountOpensTheSpacesMembers() {
        val home = openFeed()
        // The tap below only happens once a click listener is set on the member count; before
        // that, a tap would start nothing.
        waitFor("the member count") { feed(home).findViewById<View>(R.id.spaceUserCount).hasOnClickListeners() }
        feed(home).findViewById<View>(R.id.spaceUserCount).tap()
        val intent = started(home)!!
        assertEquals(CoterieUserListActivity::class.java.name, intent.component!!.className)
        // Turns the started intent into a running activity, so the member list itself can be
        // checked.
        val members = open(CoterieUserListActivity::class.java, intent)
        // The view is redrawn before each search, because the member rows arrive asynchronously.
        waitFor("Leo among the members") { draw(members); AppScreens.row(members.window.decorView, "Leo") != null }
    }

    /** The feed scrolls by drags both ways: back up from a card, the member count is reached again (AnnoyingRefresh takes
     * a drag down for a pull only once the header is back). */
    @Test
    fun theFeedScrollsBackToTheHeaderByADrag() {
        val home = openFeed()
        waitFor("the member count") { feed(home).findViewById<View>(R.id.spaceUserCount).hasOnClickListeners() }
        // This only scrolls down to a card and does not tap it, so the header leaves the screen
        // before the scroll back.
        row(home, "Tomatoes in May")!!.findViewById<View>(R.id.likeImageLayout).scrolledTo()
        // Scrolling back up to the member count and tapping it proves the header was reached
        // again; the started activity confirms the tap landed.
        feed(home).findViewById<View>(R.id.spaceUserCount).scrolledTo().tap()
        assertEquals(CoterieUserListActivity::class.java.name, started(home)!!.component!!.className)
    }

    @Test
    fun theLabelsLastTabOpensTheLabelEditorForTheAdmin() {
        val home = openFeed()
        // Looked up afresh on each call rather than held once.
        val labels = { feed(home).findViewById<RecyclerView>(R.id.labelRecycleView) }
        // All, the pinned label Tomatoes, then the tab an admin adds labels with
        waitFor("the labels with the admin's tab") {
            // findViewHolderForAdapterPosition returns null for a position that is not laid out,
            // so the strip is scrolled to position 2 before asking for it.
            labels().adapter?.itemCount == 3 && labels().run { scrollToPosition(2); findViewHolderForAdapterPosition(2) } != null
        }
        labels().findViewHolderForAdapterPosition(2)!!.itemView.scrolledTo().tap()
        assertEquals(LabelSetActivity::class.java.name, started(home)!!.component!!.className)
    }

    /** The label strip holds its labels side by side, each as wide as its name (widget_indicator_label). */
    @Test
    fun theLabelStripShowsItsLabelsSideBySide() {
        val home = openFeed()
        val labels = { feed(home).findViewById<RecyclerView>(R.id.labelRecycleView) }
        waitFor("the labels") { labels().adapter?.itemCount == 3 }
        // All three holders must exist and end at or before the strip's right edge; a missing
        // holder makes the check false. For example, in a strip 1080 wide, a label whose right
        // edge is 1100 fails.
        assertEquals(true, (0 until 3).all { labels().findViewHolderForAdapterPosition(it)?.itemView?.run { right <= labels().width } == true })
    }

    /** The list of the feed's page shown now (a sort tab of the space's label). */
    private fun page(home: com.renrorel.coterie.NewHomeActivity): View =
        (feed(home).findViewById<com.renrorel.coterie.ui.home.coterie.feed.TopicViewPager>(R.id.feedsViewPager).adapter
            as com.renrorel.coterie.ui.home.coterie.feed.adapter.TopicPagerAdapter).currentFragment()!!.requireView()

    /** Taps [view] once a second until the shown page has [shown] and not [gone]. */
    private fun tapUntil(home: com.renrorel.coterie.NewHomeActivity, view: () -> View, shown: String, gone: String) {
        // Counts the polls made by waitFor.
        var tries = 0
        waitFor("$shown without $gone") {
            // A tap happens only on the polls where tries mod 10 is 0 (the 1st, 11th, 21st and so
            // on), so the page gets several polls to change between taps.
            if (tries++ % 10 == 0) view().scrolledTo().tap()
            // Both conditions must hold on the page shown now, so a page still showing the
            // unfiltered list does not count.
            AppScreens.row(page(home), shown) != null && AppScreens.row(page(home), gone) == null
        }
    }

    @Test
    fun aPinnedLabelShowsItsTopics() {
        val home = openFeed()
        val labels = { feed(home).findViewById<RecyclerView>(R.id.labelRecycleView) }
        // Position 1 is the pinned label, after All at position 0.
        waitFor("the labels") { labels().adapter?.itemCount == 3 && labels().findViewHolderForAdapterPosition(1) != null }
        // The label's page must show the Tomatoes topic and drop "Weeded the tomato bed", which
        // the filter leaves out.
        tapUntil(home, { labels().findViewHolderForAdapterPosition(1)!!.itemView }, "Tomatoes in May", "Weeded the tomato bed")
    }

    @Test
    fun theHighlightsTabShowsTheHighlightedTopics() {
        // Seeds a digest label "ld" into the garden and tags topic t2 with it. This happens before
        // openFeed, so the first load already carries both.
        synchronized(LocalServer.store) {
            LocalServer.store.space("garden").getAsJsonArray("labels").add(com.google.gson.JsonParser.parseString(
                """{"id": "ld", "name": "digest", "type_name": "digest", "pinned": false, "owner": "anyone"}"""))
            // first throws NoSuchElementException if the store holds no topic "t2".
            LocalServer.store.topics.first { it.get("id").asString == "t2" }.getAsJsonArray("labels")
                .add(com.google.gson.JsonParser.parseString("""{"id": "ld"}"""))
        }
        val home = openFeed()
        val tabs = { feed(home).findViewById<com.renrorel.coterie.widget.DESView>(R.id.desView).findViewById<com.google.android.material.tabs.TabLayout>(R.id.tabLayout) }
        // Tab 1 is tapped; only t2 is tagged with the digest label, so its card should stay and
        // the untagged one should go.
        tapUntil(home, { tabs().getTabAt(1)!!.view }, "Tomatoes in May", "Weeded the tomato bed")
    }

    @Test
    fun theSortRowPicksNewestFirst() {
        val home = openFeed()
        val des = feed(home).findViewById<com.renrorel.coterie.widget.DESView>(R.id.desView)
        // An empty rankSoft means the sort row has not been bound yet.
        waitFor("the sort row") { des.findViewById<TextView>(R.id.rankSoft).text.isNotEmpty() }
        des.findViewById<View>(R.id.sortLL).scrolledTo().tap()
        // The sort choices are read from the last popup window the application showed.
        val pop = org.robolectric.Shadows.shadowOf(AppScreens.app).latestPopupWindow.contentView
        AppScreens.row(pop, home.getString(R.string.time_rank))!!.tap()
        // After the choice is made, the row's label must read the chosen sort.
        assertEquals(home.getString(R.string.time_rank), des.findViewById<TextView>(R.id.rankSoft).text.toString())
    }

    @Test
    fun theInviteCellOpensTheSpacesShareMenu() {
        val home = openFeed()
        val avatars = feed(home).findViewById<android.view.ViewGroup>(R.id.usersLayout)
        // The invite cell is the last child of usersLayout, so the wait requires at least one
        // child and a listener on the last one.
        waitFor("the invite cell") { avatars.childCount > 0 && avatars.getChildAt(avatars.childCount - 1).hasOnClickListeners() }
        avatars.getChildAt(avatars.childCount - 1).tap()
        // The share menu is recognised by the type of the latest dialog Robolectric recorded, and
        // by whether it is showing.
        waitFor("the share menu") { (org.robolectric.shadows.ShadowDialog.getLatestDialog() as? com.renrorel.coterie.widget.ShareTopicDialog)?.isShowing == true }
    }

    @Test
    fun aTopicPublishedInTheMarketReachesItsFeed() {
        // Opens the market space and waits for the text "Blue tomato seeds".
        val home = openSpace("market", "Seed Market", "Blue tomato seeds")
        // These permissions are granted beforehand, so the editor's permission checks pass without
        // a prompt.
        org.robolectric.Shadows.shadowOf(AppScreens.app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO)
        // The publish button is looked up in the market's own feed fragment, because another
        // space's feed may sit in the same fragment manager.
        val fab = { spaceFeed(home, "market").requireView().findViewById<View>(R.id.fab) }
        waitFor("the publish button") { fab().hasOnClickListeners() }
        fab().tap()
        val editor = com.renrorel.coterie.ui.editor.EditorScreens.startedEditor()
        val rich = editor.findViewById<com.renrorel.coterie.ui.editor.main.KoalaRichEditorView>(R.id.editor)
        rich.titleView.setText("Red pepper seeds")
        rich.insertText("Five packs.")
        // Publish is polled until it is enabled, since it turns on only once the title and body
        // have been set.
        waitFor("publish enabled") { editor.findViewById<View>(R.id.publish).isEnabled }
        editor.findViewById<View>(R.id.publish).tap()
        waitFor("the editor to close") { editor.isFinishing }
        // the upload service the editor started, run as Android would
        val upload = org.robolectric.Shadows.shadowOf(AppScreens.app).nextStartedService
        org.robolectric.Robolectric.buildService(com.renrorel.coterie.ui.service.UploadService::class.java, upload).create().startCommand(0, 1)
        // the feed's first card shows it
        waitFor("the topic at the top of the market's feed") {
            // Only the first child of the current page's topic list is checked, so the new topic
            // must be at the top and not just somewhere in the list.
            page(home).findViewById<RecyclerView>(R.id.topicsRecyclerView).getChildAt(0)?.let { AppScreens.texts(it).any { "Red pepper seeds" in it } } == true
        }
    }

    @Test
    fun anExpiredMemberRenewsFromTheNoticeAndStaysUnpaid() {
        // Mia's membership of the paid orchard ran out
        synchronized(LocalServer.store) {
            // Replaces u1's orchard membership with one marked expired. The !! fails the test if
            // the orchard has no member map.
            LocalServer.store.members["orchard"]!!["u1"] = com.google.gson.JsonParser.parseString("""{"user": "u1", "role": "member",
                "level": 1, "experiences": 0, "created_ts": 1700400000, "expired": true, "expire_ts": 1700500000}""").asJsonObject
        }
        val home = openSpace("orchard", "Orchard Growers", "You missed")
        val space = spaceFeed(home, "orchard")
        // the notice shown last is tapped (a reload of the space adds it again), again each second until the sheet shows
        var tries = 0
        waitFor("the pay sheet") {
            // The safe calls make a poll do nothing while the notice or its renew link is not
            // drawn.
            if (tries++ % 10 == 0) AppScreens.row(space.requireView(), "You missed")?.findViewById<View>(R.id.llGoRenewPay)?.scrolledTo()?.tap()
            (space.childFragmentManager.findFragmentByTag("payDialog") as? PayDialog)?.view != null
        }
        val pay = space.childFragmentManager.findFragmentByTag("payDialog") as PayDialog
        // The price the sheet carries for renewing the orchard.
        assertEquals(20, pay.payInfo.price)
        // A depth-first search that returns the first TextView whose text equals the
        // pay_dialog_pay string, or null if none is found.
        fun find(v: View): View? = if (v is TextView && v.text == home.getString(R.string.pay_dialog_pay)) v
            else (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        find(pay.requireView())!!.tap()
        // the payment stand-in answers unpaid: the membership stays expired
        waitFor("the refusal") { shows(home, "The payment was not made") }
        // Reads the record under the store's lock; the expired flag must still be true after the
        // refused payment.
        assertEquals(true, synchronized(LocalServer.store) { LocalServer.store.member("orchard", "u1")!!.get("expired").asBoolean })
    }

    @Test
    fun anAdminAnswersTheExpiredPaidServiceNoticeAndPaysUnpaid() {
        // the paid service of Mia's market ran out: the server informs its admin
        synchronized(LocalServer.store) { LocalServer.store.space("market").addProperty("expire_inform", true) }
        // The finally block removes the flag, so later tests in this class see the market without
        // the notice.
        try {
            val home = openSpace("market", "Seed Market", "The paid service expired")
            val space = spaceFeed(home, "market")
            // its Review link asks to confirm the paid service (again each second until asked: a reload redraws the notice)
            var tries = 0
            waitFor("the question") {
                // The link is a ClickableSpan inside the prompt's Spanned text, and its onClick is
                // called directly. single throws unless there is exactly one span.
                if (tries++ % 10 == 0) AppScreens.row(space.requireView(), "The paid service expired")?.findViewById<TextView>(R.id.tvExpirePrompt)
                    ?.let { v -> (v.text as android.text.Spanned).getSpans(0, v.text.length, android.text.style.ClickableSpan::class.java).single().onClick(v) }
                (space.childFragmentManager.findFragmentByTag("AskDialog") as? androidx.fragment.app.DialogFragment)?.dialog?.isShowing == true
            }
            val ask = (space.childFragmentManager.findFragmentByTag("AskDialog") as androidx.fragment.app.DialogFragment).dialog as androidx.appcompat.app.AlertDialog
            // The positive button must offer to continue the paid service before it is tapped.
            assertEquals(home.getString(R.string.continue_pay_service), ask.getButton(android.content.DialogInterface.BUTTON_POSITIVE).text)
            ask.getButton(android.content.DialogInterface.BUTTON_POSITIVE).tap()
            // v2/spaces/market/pay_auth: the payment stand-in answers unpaid, and the notice stays
            waitFor("the refusal") { shows(home, "The payment was not made") }
            // After the refusal, the notice is still drawn in the market's feed.
            assertNotEquals(null, AppScreens.row(space.requireView(), "The paid service expired"))
        } finally {
            synchronized(LocalServer.store) { LocalServer.store.space("market").remove("expire_inform") }
        }
    }
}
