package com.renrorel.coterie.widget.dialog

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

    private fun coins(user: String) = LocalServer.store.users.getValue(user).obj("wallet")?.get("bi")?.asDouble ?: 0.0

    private fun find(view: View, text: String): View? = when (view) {
        is TextView -> view.takeIf { it.text.toString() == text }
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
    }

    /** The space's feed, showing the card of [title]; returns the view [id] of that card. */
    private fun feedCard(title: String, id: Int): Pair<androidx.fragment.app.FragmentActivity, View> {
        Launcher.online()
        loginAsMia()
        val home = Robolectric.buildActivity(NewHomeActivity::class.java).setup()
        NewHomeActivity.openSpace(home.get(), Coterie().apply { identifier = "garden"; name = "Garden Club" })
        home.newIntent(shadowOf(home.get()).nextStartedActivity)
        val feed = home.get()
        var action: View? = null
        waitFor("the card's button") {
            action = row(feed.window.decorView, title)?.findViewById(id)
            action?.hasOnClickListeners() == true
        }
        return feed to action!!
    }

    /** The tip dialog of Leo's topic, as its card's tip button opens it. */
    private fun openTip(): ToTaDialog {
        val (feed, tip) = feedCard("Tomatoes in May", R.id.tipActionLayout)
        tip.performClick()
        waitFor("the tip dialog") { feed.supportFragmentManager.findFragmentByTag("dialog") is ToTaDialog }
        val dialog = feed.supportFragmentManager.findFragmentByTag("dialog") as ToTaDialog
        waitFor("the amounts") { (dialog.view?.findViewById<RecyclerView>(R.id.recycleToTa)?.childCount ?: 0) > 1 }
        return dialog
    }

    /** Pays the chosen amount from the wallet; checks that [token] coins went from Mia to Leo. */
    private fun payFromWallet(dialog: ToTaDialog, token: Int) {
        dialog.requireView().findViewById<View>(R.id.btnToTaGo).performClick()
        idle()
        val pay = (dialog.childFragmentManager.findFragmentByTag("ToTa_Pay") as DialogFragment).requireView()
        find(pay, app.getString(R.string.pay_dialog_by_wallet))!!.performClick()
        val mine = coins("u1")
        val leos = coins("u2")
        val tips = LocalServer.store.tips.size
        find(pay, app.getString(R.string.pay_dialog_pay))!!.performClick()
        waitFor("the tip") { synchronized(LocalServer.store) { LocalServer.store.tips.size > tips } }
        assertEquals("topic:t2", LocalServer.store.tips.last().get("target").asString)
        assertEquals(mine - token, coins("u1"), 0.0)
        assertEquals(leos + token, coins("u2"), 0.0)
    }

    @Test
    fun aTipPaidFromTheWalletGoesToTheAuthor() {
        val dialog = openTip()
        val amount = (dialog.view!!.findViewById<RecyclerView>(R.id.recycleToTa).getChildAt(0) as ViewGroup)
        val token = (0 until amount.childCount).map { amount.getChildAt(it) }.filterIsInstance<TextView>()
            .firstNotNullOf { it.text.toString().toIntOrNull() }
        payFromWallet(dialog, token)
    }

    @Test
    fun anAmountOfTheGiversOwnIsAskedForAndPaid() {
        val dialog = openTip()
        val amounts = dialog.requireView().findViewById<RecyclerView>(R.id.recycleToTa)
        amounts.getChildAt(amounts.childCount - 1).performClick()
        idle()
        val input = (dialog.childFragmentManager.findFragmentByTag(InputDialog::class.java.simpleName) as DialogFragment).requireView()
        fun edit(v: View): android.widget.EditText? = v as? android.widget.EditText
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { edit(g.getChildAt(it)) } }
        edit(input)!!.setText("7")
        find(input, app.getString(R.string.confirm))!!.performClick()
        idle()
        payFromWallet(dialog, 7)
    }

    @Test
    fun aTopicCardsShareSheetSendsTheTopicsLinkToWeChat() {
        shadowOf(app.packageManager).installPackage(android.content.pm.PackageInfo().apply { packageName = "com.tencent.mm" })
        val (_, share) = feedCard("Tomatoes in May", R.id.shareActionLayout)
        share.performClick()
        idle()
        val sheet = org.robolectric.shadows.ShadowDialog.getLatestDialog() as com.renrorel.coterie.widget.ShareTopicDialog
        val rows = listOf(com.renrorel.coterie.ViewIds.recyclerView, com.renrorel.coterie.ViewIds.recyclerView2)
            .flatMap { id -> sheet.findViewById<RecyclerView>(id).let { r -> (0 until r.childCount).map { r.getChildAt(it) } } }
        rows.first { "WeChat" in com.renrorel.coterie.ui.AppScreens.texts(it) }.performClick()
        idle()
        val send = shadowOf(app).nextStartedActivity
        assertEquals(android.content.Intent.ACTION_SEND, send.action)
        assertEquals("com.tencent.mm", send.`package`)
        val link = com.renrorel.coterie.utils.AppEnvironment.AgreementUrls.topicText().format("garden", "t2")
        assertTrue(send.getStringExtra(android.content.Intent.EXTRA_TEXT)!!.endsWith(link))
    }
}
