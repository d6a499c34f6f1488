/*
 * Drives the dialogs a topic card opens in a space's feed: the tip dialog with its pay sheet and
 * custom amount, the comment box with its @ picker, the share sheet, and the editor's label
 * dialog. `feedCard` opens the space from the home screen and hands back the card's button. The
 * tip tests go from `openTip` to picking an amount to `payFromWallet`, which reads both wallets in
 * the store before and after paying. The comment tests build on `leoMentioned`. Results are read
 * from `LocalServer.store` under its lock, and the store keeps its changes across tests, so the
 * edited-mention test deletes its comment in `finally`.
 */
package com.renrorel.coterie.widget.dialog

import com.renrorel.coterie.ui.tap
import com.renrorel.coterie.ui.scrolledTo
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.coterie.R
import com.renrorel.coterie.server.obj
import com.renrorel.coterie.start.Launcher
import com.renrorel.coterie.start.LocalServer
import com.renrorel.coterie.ui.AppScreens.app
import com.renrorel.coterie.ui.AppScreens.idle
import com.renrorel.coterie.ui.AppScreens.loginAsMia
import com.renrorel.coterie.ui.AppScreens.open
import com.renrorel.coterie.ui.AppScreens.waitFor
import com.renrorel.coterie.NewHomeActivity
import com.renrorel.coterie.model.Coterie
import com.renrorel.coterie.ui.AppScreens.row
import org.robolectric.Robolectric
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** What a topic card of the space's feed opens: the tip to its author (ToTaDialog, its pay sheet and
 * the amount of the giver's own, InputDialog) and the share sheet of the topic (share.ShareDialog). */
@RunWith(RobolectricTestRunner::class)
class TopicDialogsTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() = LocalServer.start()
    }

    /**
     * Reads the "bi" field of the user's "wallet" as a double, 0.0 when the wallet or field is
     * missing; `getValue` throws for an unknown user.
     */
    private fun coins(user: String) = LocalServer.store.users.getValue(user).obj("wallet")?.get("bi")?.asDouble ?: 0.0

    /**
     * Depth-first returns the first TextView whose whole text equals `text` exactly, EditTexts
     * included; null if none does.
     */
    private fun find(view: View, text: String): View? = when (view) {
        is TextView -> view.takeIf { it.text.toString() == text }
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
    }

    /** The space's feed, showing the card of [title]; returns the view [id] of that card. */
    private fun feedCard(title: String, id: Int, space: String = "garden", name: String = "Garden Club"): Pair<androidx.fragment.app.FragmentActivity, View> {
        Launcher.online()
        loginAsMia()
        // `openSpace` queues an intent that `newIntent` hands back to the same home activity.
        val home = Robolectric.buildActivity(NewHomeActivity::class.java).setup()
        NewHomeActivity.openSpace(home.get(), Coterie().apply { identifier = space; this.name = name })
        home.newIntent(shadowOf(home.get()).nextStartedActivity)
        val feed = home.get()
        var action: View? = null
        // The card's row is found by its title; the poll waits until the button inside it has a
        // click listener.
        waitFor("the card's button") {
            action = row(feed.window.decorView, title)?.findViewById(id)
            action?.hasOnClickListeners() == true
        }
        // The button comes back scrolled on screen, ready to tap, together with the activity that
        // holds the feed.
        return feed to action!!.scrolledTo()
    }

    /** Opens the comment box of the pond's topic [title], taps its @ and picks Leo among the members; gives the box. */
    private fun leoMentioned(title: String): QuickCommentDialog {
        val (feed, comment) = feedCard(title, R.id.commentActionLayout, "pond", "Pond Keepers")
        comment.tap()
        // The comment box sits under the tag "dialog" and is used once its view exists.
        waitFor("the comment box") { (feed.supportFragmentManager.findFragmentByTag("dialog") as? QuickCommentDialog)?.view != null }
        val box = feed.supportFragmentManager.findFragmentByTag("dialog") as QuickCommentDialog
        box.requireView().findViewById<View>(R.id.goAt).tap()
        var at: android.content.Intent? = null
        // The started intent is captured while polling, since reading it removes it.
        waitFor("the member picker") { shadowOf(feed).nextStartedActivity?.also { at = it } != null }
        assertEquals(com.renrorel.coterie.ui.common.AtUserActivity::class.java.name, at!!.component!!.className)
        // Leo picked among the pond's members: the picker's answer goes back to the box
        val picker = open(com.renrorel.coterie.ui.common.AtUserActivity::class.java, at!!)
        val list = picker.findViewById<RecyclerView>(R.id.recyclerView)
        // Polls until Leo is among the picker's loaded members; his adapter index is then found.
        waitFor("the members") { (list.adapter as com.werb.library.MoreAdapter).a().any { (it as? com.renrorel.coterie.ui.login.UserInfo)?.nickname == "Leo" } }
        val leo = (list.adapter as com.werb.library.MoreAdapter).a().indexOfFirst { (it as? com.renrorel.coterie.ui.login.UserInfo)?.nickname == "Leo" }
        // Scrolling first makes the list bind Leo's row, as `findViewHolderForAdapterPosition`
        // only returns bound rows.
        list.scrollToPosition(leo)
        idle()
        list.findViewHolderForAdapterPosition(leo)!!.itemView.tap()
        // The picker's result code and intent are handed to the feed as the answer to the `at`
        // intent, which is how the pick reaches the box.
        shadowOf(feed).receiveResult(at, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        idle()
        return box
    }

    /** The tip dialog of Leo's topic, as its card's tip button opens it. */
    private fun openTip(): ToTaDialog {
        val (feed, tip) = feedCard("Tomatoes in May", R.id.tipActionLayout)
        tip.tap()
        // The tip dialog takes the tag "dialog" in the feed's manager.
        waitFor("the tip dialog") { feed.supportFragmentManager.findFragmentByTag("dialog") is ToTaDialog }
        val dialog = feed.supportFragmentManager.findFragmentByTag("dialog") as ToTaDialog
        // Waits for more than one amount tile, since the tiles load after the dialog appears.
        waitFor("the amounts") { (dialog.view?.findViewById<RecyclerView>(R.id.recycleToTa)?.childCount ?: 0) > 1 }
        return dialog
    }

    /** Pays the chosen amount from the wallet; checks that [token] coins went from Mia to Leo. */
    private fun payFromWallet(dialog: ToTaDialog, token: Int) {
        // The go button opens the pay sheet, tagged "ToTa_Pay" in the tip dialog's child manager.
        dialog.requireView().findViewById<View>(R.id.btnToTaGo).tap()
        idle()
        val pay = (dialog.childFragmentManager.findFragmentByTag("ToTa_Pay") as DialogFragment).requireView()
        // the tip is priced in the coins it takes
        assertTrue(find(pay, app.getString(R.string.pay_dialog_coins, token)) != null)
        find(pay, app.getString(R.string.pay_dialog_by_wallet))!!.tap()
        // Balances and the tip count are read before paying, so the checks below compare against
        // them.
        val mine = coins("u1")
        val leos = coins("u2")
        val tips = LocalServer.store.tips.size
        find(pay, app.getString(R.string.pay_dialog_pay))!!.tap()
        // The wait ends as soon as any new tip is recorded.
        waitFor("the tip") { synchronized(LocalServer.store) { LocalServer.store.tips.size > tips } }
        assertEquals("topic:t2", LocalServer.store.tips.last().get("target").asString)
        // With delta 0.0 the amounts must match exactly: had Mia 100 and Leo 20 with a token of 5,
        // they end with 95 and 25.
        assertEquals(mine - token, coins("u1"), 0.0)
        assertEquals(leos + token, coins("u2"), 0.0)
    }

    @Test
    fun aTipPaidFromTheWalletGoesToTheAuthor() {
        val dialog = openTip()
        // The first amount tile; its price is the first TextView in it whose text parses as an
        // Int, and `firstNotNullOf` throws if none does.
        val amount = (dialog.view!!.findViewById<RecyclerView>(R.id.recycleToTa).getChildAt(0) as ViewGroup)
        val token = (0 until amount.childCount).map { amount.getChildAt(it) }.filterIsInstance<TextView>()
            .firstNotNullOf { it.text.toString().toIntOrNull() }
        payFromWallet(dialog, token)
    }

    @Test
    fun anAmountOfTheGiversOwnIsAskedForAndPaid() {
        val dialog = openTip()
        val amounts = dialog.requireView().findViewById<RecyclerView>(R.id.recycleToTa)
        // The last tile opens the input for an amount of the giver's own.
        amounts.getChildAt(amounts.childCount - 1).tap()
        idle()
        val input = (dialog.childFragmentManager.findFragmentByTag(InputDialog::class.java.simpleName) as DialogFragment).requireView()
        // Depth-first returns the first EditText in the input's view.
        fun edit(v: View): android.widget.EditText? = v as? android.widget.EditText
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { edit(g.getChildAt(it)) } }
        edit(input)!!.setText("7")
        find(input, app.getString(R.string.confirm))!!.tap()
        idle()
        // The 7 typed in the input is the price the pay sheet must show and the amount that must
        // move.
        payFromWallet(dialog, 7)
    }

    @Test
    fun theTopicDetailsTipButtonOpensTheTipToItsAuthor() {
        Launcher.online()
        loginAsMia()
        // The detail screen is started from the app context for topic "t2" of "garden", and opened
        // from the queued intent.
        com.renrorel.coterie.ui.home.coterie.detail.CoterieDetailActivity.start(app, "garden", "t2")
        val detail = open(com.renrorel.coterie.ui.home.coterie.detail.CoterieDetailActivity::class.java, shadowOf(app).nextStartedActivity)
        var tip: View? = null
        waitFor("the card's tip button") {
            tip = row(detail.window.decorView, "Tomatoes in May")?.findViewById(R.id.tipActionLayout)
            // The tip button counts only once it is visible and has a click listener.
            tip?.visibility == View.VISIBLE && tip?.hasOnClickListeners() == true
        }
        tip!!.scrolledTo().tap()
        waitFor("the tip dialog") { (detail.supportFragmentManager.findFragmentByTag("dialog") as? ToTaDialog)?.view != null }
        val dialog = detail.supportFragmentManager.findFragmentByTag("dialog") as ToTaDialog
        // The dialog opened from the detail screen is bound to topic "t2".
        assertEquals("t2", dialog.topic?.id)
        waitFor("the amounts") { (dialog.view?.findViewById<RecyclerView>(R.id.recycleToTa)?.childCount ?: 0) > 1 }
    }

    @Test
    fun aLabelTypedInTheEditorsDialogIsMadeInTheSpace() {
        // Custom labels are switched on for "pond" in the shared store, and stay on for the tests
        // that follow.
        synchronized(LocalServer.store) { LocalServer.store.space("pond").addProperty("allow_custom_label", true) }
        Launcher.online()
        loginAsMia()
        val home = Robolectric.buildActivity(NewHomeActivity::class.java).setup()
        // Drains every queued start, so the polls below see only starts made after this point.
        while (shadowOf(app).nextStartedActivity != null) Unit
        // the pond as the list of Mia's spaces holds it
        val spaces = androidx.lifecycle.ViewModelProviders.of(home.get()).get(com.renrorel.coterie.CoterieViewModel::class.java).coterieListLiveData
        waitFor("Mia's spaces") { spaces.value?.any { it.identifier == "pond" } == true }
        NewHomeActivity.openSpace(home.get(), spaces.value!!.first { it.identifier == "pond" })
        home.newIntent(shadowOf(app).nextStartedActivity)
        // the pond's own feed: the first space's feed stays below it
        val wrap = home.get().getNavHostFragment(home.get().coterieTab)!!.childFragmentManager.fragments.single()
        // The newest feed fragment of "pond" on the wrapper gives the publish button.
        fun fab() = wrap.childFragmentManager.fragments.lastOrNull { (it.arguments?.getSerializable("coterie") as? Coterie)?.identifier == "pond" }
            ?.view?.findViewById<View>(R.id.fab)
        waitFor("the publish button") { fab()?.hasOnClickListeners() == true }
        fab()!!.tap()
        var intent: android.content.Intent? = null
        waitFor("the editor") { shadowOf(app).nextStartedActivity?.also { intent = it } != null }
        val editor = open(com.renrorel.coterie.ui.editor.NewEditorActivity::class.java, intent!!)
        var add: View? = null
        waitFor("the new label's slot") { add = editor.findViewById(R.id.addLabelContain); add?.hasOnClickListeners() == true }
        add!!.tap()
        idle()
        // The label dialog is found under its class's simple name once the label slot is tapped.
        val dialog = editor.supportFragmentManager.findFragmentByTag(DSLEditDialog::class.java.simpleName) as DialogFragment
        fun edit(v: View): android.widget.EditText? = v as? android.widget.EditText
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { edit(g.getChildAt(it)) } }
        // `edit` gives the dialog's first EditText; the label is typed there and confirmed.
        edit(dialog.requireView())!!.setText("Tadpoles")
        find(dialog.requireView(), app.getString(R.string.confirm))!!.tap()
        // The label must end up in the "labels" array of "pond" on the server.
        waitFor("the label in the space") {
            synchronized(LocalServer.store) { LocalServer.store.space("pond").getAsJsonArray("labels").any { it.asJsonObject.get("name").asString == "Tadpoles" } }
        }
        // After confirming, the dialog is no longer added.
        assertTrue(!dialog.isAdded)
    }

    @Test
    fun aTopicCardsShareSheetSendsTheTopicsLinkToWeChat() {
        // Only the package is registered, so the app sees it as installed.
        shadowOf(app.packageManager).installPackage(android.content.pm.PackageInfo().apply { packageName = "com.tencent.mm" })
        val (_, share) = feedCard("Tomatoes in May", R.id.shareActionLayout)
        share.tap()
        idle()
        // The share sheet is a plain Dialog and not a fragment, so Robolectric's latest dialog is
        // taken.
        val sheet = org.robolectric.shadows.ShadowDialog.getLatestDialog() as com.renrorel.coterie.widget.ShareTopicDialog
        // The targets are spread over two lists, and the children of both are searched for
        // "WeChat".
        val rows = listOf(com.renrorel.coterie.ViewIds.recyclerView, com.renrorel.coterie.ViewIds.recyclerView2)
            .flatMap { id -> sheet.findViewById<RecyclerView>(id).let { r -> (0 until r.childCount).map { r.getChildAt(it) } } }
        rows.first { "WeChat" in com.renrorel.coterie.ui.AppScreens.texts(it) }.tap()
        idle()
        val send = shadowOf(app).nextStartedActivity
        assertEquals(android.content.Intent.ACTION_SEND, send.action)
        assertEquals("com.tencent.mm", send.`package`)
        // The link is `topicText()` formatted with "garden" and "t2"; the shared text must end
        // with it.
        val link = com.renrorel.coterie.utils.AppEnvironment.AgreementUrls.topicText().format("garden", "t2")
        assertTrue(send.getStringExtra(android.content.Intent.EXTRA_TEXT)!!.endsWith(link))
    }

    @Test
    fun aTopicIsSentToAChatOfTheSpaceFromItsShareSheet() {
        val (feed, share) = feedCard("Tomatoes in May", R.id.shareActionLayout)
        share.tap()
        idle()
        val sheet = org.robolectric.shadows.ShadowDialog.getLatestDialog() as com.renrorel.coterie.widget.ShareTopicDialog
        // the sixth target of the row: the row scrolls to it
        row(sheet.findViewById(com.renrorel.coterie.ViewIds.recyclerView), app.getString(R.string.share_send_to_chat))!!.tap()
        var intent: android.content.Intent? = null
        // The chats screen is started from the feed; `started(feed)` is polled and its intent
        // kept.
        waitFor("the chats to share to") { com.renrorel.coterie.ui.AppScreens.started(feed)?.also { intent = it } != null }
        val chats = open(com.renrorel.coterie.widget.share.ShareToXActivity::class.java, intent!!)
        waitFor("the chat") { row(chats.window.decorView, "Seed swap") != null }
        row(chats.window.decorView, "Seed swap")!!.tap()
        idle()
        // Tapping a chat asks first; the positive button sends the topic.
        val ask = (chats.supportFragmentManager.findFragmentByTag(AskDialog::class.java.simpleName) as AskDialog).dialog as androidx.appcompat.app.AlertDialog
        ask.getButton(android.content.DialogInterface.BUTTON_POSITIVE).tap()
        // the IM service keeps the message: the chat's history gives the topic back
        val last = com.renrorel.coterie.ui.AppScreens.history("team-chat1") { it.lastOrNull()?.attachment is com.renrorel.coterie.im.presentation.model.ImSharedTopicMessage }.last()
        assertEquals("t2", (last!!.attachment as com.renrorel.coterie.im.presentation.model.ImSharedTopicMessage).sharedTopic!!.topic.id)
    }

    @Test
    fun aTipFromTheCommentBoxCarriesTheComment() {
        // Tips are switched on for "pond" in the shared store before the box is opened.
        synchronized(LocalServer.store) { LocalServer.store.space("pond").addProperty("tip_allowed", true) }
        // a topic with no comments: its card's comment button opens the comment box
        val (feed, comment) = feedCard("Frogs are back", R.id.commentActionLayout, "pond", "Pond Keepers")
        comment.tap()
        waitFor("the comment box") { (feed.supportFragmentManager.findFragmentByTag("dialog") as? QuickCommentDialog)?.view != null }
        val box = feed.supportFragmentManager.findFragmentByTag("dialog") as QuickCommentDialog
        box.requireView().findViewById<android.widget.EditText>(R.id.etComInput).setText("Lovely frogs")
        // The tip button of the box opens the tip dialog in the box's child manager under the tag
        // "dialog".
        box.requireView().findViewById<View>(R.id.goToTa).tap()
        waitFor("the tip dialog") { (box.childFragmentManager.findFragmentByTag("dialog") as? ToTaDialog)?.view != null }
        val tip = box.childFragmentManager.findFragmentByTag("dialog") as ToTaDialog
        waitFor("the amounts") { (tip.view?.findViewById<RecyclerView>(R.id.recycleToTa)?.childCount ?: 0) > 1 }
        tip.requireView().findViewById<View>(R.id.btnToTaGo).tap()
        idle()
        val pay = (tip.childFragmentManager.findFragmentByTag("ToTa_Pay") as DialogFragment).requireView()
        find(pay, app.getString(R.string.pay_dialog_by_wallet))!!.tap()
        find(pay, app.getString(R.string.pay_dialog_pay))!!.tap()
        // The tip for "topic:t5" must carry a "comment" field.
        waitFor("the tip with its comment") { synchronized(LocalServer.store) { LocalServer.store.tips.any { it.get("target").asString == "topic:t5" && it.has("comment") } } }
        val said = LocalServer.store.tips.last { it.get("target").asString == "topic:t5" }.get("comment").asString
        // That field is a comment id, and the comment it names holds the typed text.
        assertTrue(LocalServer.store.comments.first { it.get("id").asString == said }.get("content").asString.contains("Lovely frogs"))
    }

    @Test
    fun aMemberPickedAfterTheAtGoesWithTheComment() {
        val box = leoMentioned("Lily pads")
        val input = box.requireView().findViewById<android.widget.EditText>(R.id.etComInput)
        // The words are appended after the mention that `leoMentioned` left in the box.
        input.append("look")
        box.requireView().findViewById<View>(R.id.goSend).tap()
        // The comment on "t7" must hold "u2", Leo's id, which shows the mention was sent with it.
        waitFor("the comment on the server") {
            synchronized(LocalServer.store) { LocalServer.store.comments.any { it.get("topic")?.asString == "t7" && it.get("content").asString.contains("u2") } }
        }
    }

    @Test
    fun aMentionWhoseNameIsEditedGoesAsPlainText() {
        val box = leoMentioned("Duckweed")
        // "@Leo " is in the box; the "o" of the name is taken out, then the words typed
        val input = box.requireView().findViewById<android.widget.EditText>(R.id.etComInput)
        // For a box holding "@Leo " (length 5) this deletes the range 3 to 4, leaving "@Le ".
        input.text!!.delete(input.length() - 2, input.length() - 1)
        input.append("gardeners")
        box.requireView().findViewById<View>(R.id.goSend).tap()
        var said: String? = null
        // Matches this test's comment: topic "t10" with "gardeners" in it.
        fun mine(c: com.google.gson.JsonObject) = c.get("topic")?.asString == "t10" && c.get("content").asString.contains("gardeners")
        try {
            waitFor("the comment on the server") {
                synchronized(LocalServer.store) { said = LocalServer.store.comments.lastOrNull { mine(it) }?.get("content")?.asString }
                said != null
            }
            // The saved content is the failure message; an edited name must not be sent as Leo's
            // id.
            assertTrue(said!!, !said!!.contains("u2"))
        } finally {
            // the topic is left without comments, as the other cases of its space find it
            synchronized(LocalServer.store) { LocalServer.store.comments.removeAll { mine(it) } }
        }
    }
}
