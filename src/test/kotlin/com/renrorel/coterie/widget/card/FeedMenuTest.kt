package com.renrorel.coterie.widget.card

import com.renrorel.coterie.ui.tap
import com.renrorel.coterie.ui.longTap
import com.renrorel.coterie.ui.scrolledTo
import android.content.Intent
import com.renrorel.coterie.R
import com.renrorel.coterie.model.Label
import com.renrorel.coterie.ui.AppScreens
import com.renrorel.coterie.ui.editor.EditorScreens
import com.renrorel.coterie.ui.editor.main.KoalaRichEditorView
import com.renrorel.coterie.ui.home.coterie.label.NormalLabelTopicActivity
import com.renrorel.coterie.utils.IntentKeys
import com.renrorel.coterie.start.LocalServer
import com.renrorel.coterie.ui.AppScreens.started
import com.renrorel.coterie.ui.AppScreens.waitFor
import com.renrorel.coterie.widget.card.CardScreens.choose
import com.renrorel.coterie.widget.card.CardScreens.confirm
import com.renrorel.coterie.widget.card.CardScreens.feed
import com.renrorel.coterie.widget.card.CardScreens.moreOf
import com.renrorel.coterie.widget.card.CardScreens.tap
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.RobolectricTestRunner

/** The "more" menu of a topic row in a space's feed (MoreTopicDialog, or the list menu of a
 * check-in card), and what each entry does on the server. */
@RunWith(RobolectricTestRunner::class)
class FeedMenuTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() = LocalServer.start()
    }

    private val store get() = LocalServer.store

    private fun topic(id: String) = store.topics.firstOrNull { it.get("id").asString == id }

    @Test
    fun favouriteKeepsTheTopicAmongMias() {
        val home = feed("garden", "Tomatoes in May")
        tap(moreOf(home, "Tomatoes in May"), "Favourite")
        waitFor("the favourite") { "u1" in store.likers("favorite:t2") }
    }

    @Test
    fun removingAFavouriteDropsIt() {
        val home = feed("pond", "Frogs are back")
        tap(moreOf(home, "Frogs are back"), "Remove favourite")
        waitFor("the favourite gone") { "u1" !in store.likers("favorite:t5") }
    }

    @Test
    fun deleteAfterTheQuestionRemovesTheTopic() {
        val home = feed("pond", "Lily pads")
        tap(moreOf(home, "Lily pads"), "Delete")
        confirm(home)
        waitFor("the topic deleted") { topic("t7") == null }
    }

    @Test
    fun deletingACheckInNoteRemovesIt() {
        val home = feed("pond", "Three frogs today")
        tap(moreOf(home, "Three frogs today"), "Delete")
        confirm(home)
        waitFor("the note deleted") { topic("t20") == null }
    }

    /** Highlights are the space's digest label, given and taken back from the menu. */
    @Test
    fun aHighlightIsMarkedThenCancelled() {
        val home = feed("pond", "Frogs are back")
        fun highlighted(): Boolean {
            val digest = store.spaces["pond"]!!.getAsJsonArray("labels").map { it.asJsonObject }
                .firstOrNull { it.get("type_name").asString == "digest" } ?: return false
            return topic("t5")!!.getAsJsonArray("labels")?.any { it.asJsonObject.get("id") == digest.get("id") } == true
        }
        tap(moreOf(home, "Frogs are back"), home.getString(R.string.mark_to_essence))
        waitFor("the highlight") { highlighted() }
        // the card's topic takes the highlight when the answer reaches the app, after the server holds it
        val cancel = home.getString(R.string.cancel_essence)
        var menu: android.view.View? = null
        waitFor("the card's menu offering to cancel") {
            menu = moreOf(home, "Frogs are back")
            (CardScreens.find(menu!!, cancel) != null).also { if (!it) shadowOf(AppScreens.app).latestPopupWindow.dismiss() }
        }
        tap(menu!!, cancel)
        waitFor("the highlight cancelled") { !highlighted() }
    }

    @Test
    fun aReportReasonIsSentForTheTopic() {
        val home = feed("pond", "Frogs are back")
        tap(moreOf(home, "Frogs are back"), "Report")
        choose(home, home.getString(R.string.report_2))
        waitFor("the report") { synchronized(store) { store.reports.any { it.toString().contains("t5") } } }
    }

    @Test
    fun pinToTopMakesTheTopicANotice() {
        val home = feed("pond", "Pump schedule")
        tap(moreOf(home, "Pump schedule"), home.getString(R.string.set_to_top))
        waitFor("the pin") { topic("t14")!!.get("notice")?.asBoolean == true }
    }

    /** The space pin of a topic (in an area of the Garden Club) lists it in the notices above the feed,
     * of that space alone, in place of its card; taken back, it leaves them and its card is back. The
     * side page (made as the drawer first opens) hears of it too. */
    @Test
    fun aPinnedTopicJoinsItsSpacesNotices() {
        val home = feed("garden", "Tomatoes in May")
        fun page(identifier: String) = home.getNavHostFragment(home.coterieTab)!!.childFragmentManager.fragments.single()
            .childFragmentManager.fragments.last { (it.arguments?.getSerializable("coterie") as? com.renrorel.coterie.model.Coterie)?.identifier == identifier }.requireView()
        fun notices(identifier: String) = generateSequence(listOf(page(identifier))) { views ->
            views.flatMap { v -> (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).map { g.getChildAt(it) } }.orEmpty() }.ifEmpty { null }
        }.flatten().filterIsInstance<com.renrorel.coterie.widget.NoticeLinearLayout>().flatMap { AppScreens.texts(it) }.toList()
        val other = home.getNavHostFragment(home.coterieTab)!!.childFragmentManager.fragments.single().childFragmentManager.fragments
            .mapNotNull { (it.arguments?.getSerializable("coterie") as? com.renrorel.coterie.model.Coterie)?.identifier }.first { it != "garden" }
        // the side page is made as the drawer opens (it slides in as home is drawn, which it isn't here)
        page("garden").findViewById<android.view.View>(R.id.action_back).tap()
        // the drawer slides in (as wide as the window); a swipe to the left shuts it
        AppScreens.frames(home)
        val root = home.window.decorView
        val start = android.os.SystemClock.uptimeMillis()
        fun send(action: Int, step: Int) = root.dispatchTouchEvent(android.view.MotionEvent.obtain(
            start, start + 16L * step, action, root.width * (10 - step) / 11f + 8, root.height / 2f, 0))
        send(android.view.MotionEvent.ACTION_DOWN, 0)
        for (step in 1..10) send(android.view.MotionEvent.ACTION_MOVE, step)
        send(android.view.MotionEvent.ACTION_UP, 10)
        AppScreens.frames(home)
        val card = { AppScreens.row(page("garden").findViewById(R.id.topicsRecyclerView), "Tomatoes in May") }
        tap(moreOf(home, "Tomatoes in May"), home.getString(R.string.coterie_set_to_top))
        waitFor("the pin") { topic("t2")!!.get("notice")?.asBoolean == true }
        waitFor("the topic among the notices") { AppScreens.idle(); "When do you plant yours?" in notices("garden") }
        AppScreens.idle(1000)
        assertEquals(true, "When do you plant yours?" in notices("garden") && card() == null)
        assertEquals(false, "When do you plant yours?" in notices(other))
        // the notice opens the topic, whose menu takes the pin back
        while (started(home) != null) Unit
        CardScreens.find(page("garden"), "When do you plant yours?")!!.scrolledTo()
        tap(page("garden"), "When do you plant yours?")
        var intent: Intent? = null
        waitFor("the topic") { started(home)?.also { intent = it } != null }
        val detail = AppScreens.open(com.renrorel.coterie.ui.home.coterie.detail.CoterieDetailActivity::class.java, intent!!)
        // its card shows once the server's answer is handled, which a busy machine may not give in the first looper run
        waitFor("the topic's card") { CardScreens.rowOf(detail, "Tomatoes in May") != null }
        Thread.sleep(1000) // the menu opens once a second at most
        tap(moreOf(detail, "Tomatoes in May"), home.getString(R.string.coterie_cancel_to_top))
        waitFor("the pin taken back") { topic("t2")!!.get("notice")?.asBoolean == false }
        waitFor("the topic's card back") { AppScreens.idle(); card() != null && "When do you plant yours?" !in notices("garden") }
    }

    @Test
    fun aLabelChosenInThePanelIsSavedOnTheTopic() {
        val home = feed("pond", "Pond rules")
        val menu = moreOf(home, "Pond rules")
        tap(menu, home.getString(R.string.update_label))
        waitFor("the labels") { CardScreens.find(menu, "Questions") != null }
        tap(menu, "Questions")
        menu.findViewById<android.view.View>(R.id.finish).tap()
        waitFor("the labels saved") { topic("t13")!!.toString().contains("\"l4\"") }
    }

    @Test
    fun editOpensTheAuthorsTopicInTheEditor() {
        val home = feed("pond", "Pond rules")
        tap(moreOf(home, "Pond rules"), home.getString(R.string.edit_post))
        waitFor("the editor") { started(home)?.let { CardScreens.screen(it) } == "NewEditorActivity:TOPIC_EDITOR" }
    }

    /** The topic edited is changed in its card, where it was: the feed stays there. */
    @Test
    fun anEditedTopicsCardChangesWhereItWas() {
        val home = feed("pond", "Pond rules")
        val menu = moreOf(home, "Pond rules")
        fun y(title: String) = CardScreens.find(home.window.decorView, title)?.let { IntArray(2).also { at -> it.getLocationInWindow(at) }[1] }
        val at = y("Pond rules")
        tap(menu, home.getString(R.string.edit_post))
        val editor = EditorScreens.startedEditor()
        editor.findViewById<KoalaRichEditorView>(R.id.editor).titleView.setText("Pond rules (updated)")
        editor.findViewById<android.view.View>(R.id.publish).tap()
        waitFor("the editor to close") { editor.isFinishing }
        // the upload service the editor started, run as Android would
        org.robolectric.Robolectric.buildService(com.renrorel.coterie.ui.service.UploadService::class.java, shadowOf(AppScreens.app).nextStartedService).create().startCommand(0, 1)
        waitFor("the new title on the server") { synchronized(store) { topic("t13")!!.get("title").asString == "Pond rules (updated)" } }
        waitFor("the card changed where it was") { AppScreens.idle(); y("Pond rules (updated)") == at }
    }

    @Test
    fun editingANoteOpensThePunchEditor() {
        val home = feed("pond", "My frog count")
        tap(moreOf(home, "My frog count"), home.getString(R.string.edit_note))
        waitFor("the editor") { started(home)?.let { CardScreens.screen(it) } == "NewEditorActivity:PUNCH_EDITOR" }
    }

    @Test
    fun aCheckInCardsMenuDeletesIt() {
        val home = feed("pond", "Old pond log")
        CardScreens.inRow(home, "Old pond log", R.id.moreTopic).tap()
        choose(home, "Delete")
        confirm(home)
        waitFor("the check-in deleted") { topic("t8") == null }
    }

    /** The calendar, settings, history and rank of a check-in card open with its activity. */
    @Test
    fun aCheckInCardsButtonsOpenItsScreens() {
        val home = feed("pond", "Pond log")
        val opened = listOf(R.id.punch_calendar_layout, R.id.punch_setting_layout, R.id.punch_topic_layout, R.id.punch_rank_layout).map { id ->
            CardScreens.inRow(home, "Pond log", id).tap()
            var name: String? = null
            waitFor("the screen of the button") { started(home)?.also { name = CardScreens.screen(it) } != null }
            name
        }
        assertEquals(listOf("PunchCalendarActivity", "PunchSettingActivity", "PunchHistoryThemeActivity", "PunchRankActivity"), opened)
    }

    /** A label's topic list shows a check-in card's menu as a list (TopicMenuListener). */
    @Test
    fun aCheckInCardInALabelsListIsFavoured() {
        feed("pond", "Pond log")
        val label = Label("l3", "Logs")
        val intent = Intent(AppScreens.app, NormalLabelTopicActivity::class.java)
            .putExtra("label", label as java.io.Serializable).putExtra(IntentKeys.identifier, "pond")
        val list = AppScreens.open(NormalLabelTopicActivity::class.java, intent)
        waitFor("the label's topics") { AppScreens.row(list.window.decorView, "Pond log") != null }
        CardScreens.inRow(list, "Pond log", R.id.moreTopic).tap()
        choose(list, "Favourite")
        waitFor("the favourite") { "u1" in store.likers("favorite:t6") }
    }

    /** A long press on a row's text offers to copy it (CopyPastePopup). */
    @Test
    fun aLongPressCopiesTheTopicsText() {
        val home = feed("pond", "Pond rules")
        CardScreens.inRow(home, "Pond rules", R.id.contentLayout).longTap()
        shadowOf(AppScreens.app).latestPopupWindow.contentView.tap()
        val clipboard = home.getSystemService(android.content.ClipboardManager::class.java)
        assertEquals("No fishing.", clipboard.primaryClip?.getItemAt(0)?.text?.toString()?.trim())
    }
}
