/*
 * Drives a space's membership flows in Robolectric against a LocalServer, then checks the server's
 * store rather than only the screens. The openPage helper opens the garden's membership page and
 * waits for its offer. The paySheet helper goes further: it opens the offer dialog from the page
 * and the pay sheet from the offer, so each purchase test starts from the pay sheet. The same
 * store lives for the whole class, so each test reads coins, expiry or bills before acting and
 * compares against those readings. Other tests cover the page's share sheet, a refund from a
 * bill's detail, and a month gift sent as a WeChat invite.
 */
package com.renrorel.coterie.widget.dialog

import com.renrorel.coterie.ui.tap
import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.coterie.R
import com.renrorel.coterie.server.obj
import com.renrorel.coterie.start.Launcher
import com.renrorel.coterie.start.LocalServer
import com.renrorel.coterie.ui.AppScreens.idle
import com.renrorel.coterie.ui.AppScreens.loginAsMia
import com.renrorel.coterie.ui.AppScreens.open
import com.renrorel.coterie.ui.AppScreens.texts
import com.renrorel.coterie.ui.AppScreens.waitFor
import com.renrorel.coterie.ui.home.coterie.setting.MemberDetailActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Buying a space's membership: the offer's prices (VipPayDialog) and the pay sheet (PayDialog),
 * opened from the membership page (MemberDetailActivity). */
@RunWith(RobolectricTestRunner::class)
class VipDialogsTest {
    /**
     * The server starts once for the whole class, so state one test leaves in the store is still
     * there for the next test.
     */
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() = LocalServer.start()
    }

    /**
     * This is a getter, so each read looks the user up in the store again; getValue throws if "u1"
     * is missing.
     */
    private val mia get() = LocalServer.store.users.getValue("u1")
    /**
     * Coins are the wallet's "bi" field read as a double; the !! fails the test if the user has no
     * wallet.
     */
    private val coins get() = mia.obj("wallet")!!.get("bi").asDouble
    private val membership get() = LocalServer.store.member("garden", "u1")!!

    /** The membership page of the garden, its offer shown. */
    private fun openPage(): MemberDetailActivity {
        Launcher.online()
        loginAsMia()
        // A bare activity serves only as the context for start, and its next started intent is
        // what the page is opened from.
        val from = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        MemberDetailActivity.start(from, "garden")
        val page = open(MemberDetailActivity::class.java, shadowOf(from).nextStartedActivity)
        // The button gets its click listener only after the offer has loaded, so tapping any
        // earlier would do nothing.
        waitFor("the offer") { page.findViewById<View>(R.id.openNow).hasOnClickListeners() }
        return page
    }

    /** The pay sheet for the first price of the offer, as the membership page's button opens it. */
    private fun paySheet(): View {
        val page = openPage()
        page.findViewById<View>(R.id.openNow).tap()
        idle()
        // Dialogs are looked up by their class's simple name as tag; the cast fails the test if
        // none is shown.
        val offer = page.supportFragmentManager.findFragmentByTag(VipPayDialog::class.java.simpleName) as DialogFragment
        // The local server's offer has exactly one price, so one bound row means the list is
        // ready.
        waitFor("the prices") { offer.view?.findViewById<RecyclerView>(R.id.vipRecycle)?.childCount == 1 }
        assertTrue("30" in texts(offer.requireView()))
        offer.requireView().findViewById<View>(R.id.tvOpenVip).tap()
        idle()
        // The pay sheet is shown from inside the offer, so it sits in the offer's child fragment
        // manager, not the page's.
        return (offer.childFragmentManager.findFragmentByTag(PayDialog::class.java.simpleName) as DialogFragment).requireView()
    }

    /**
     * This search is depth-first for the first TextView whose whole text equals the given text,
     * and it taps that view itself rather than a clickable parent; the !! fails the test when no
     * such view exists.
     */
    private fun tap(sheet: View, text: String) {
        fun find(v: View): View? = if (v is TextView && v.text.toString() == text) v
            else (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        find(sheet)!!.tap()
    }

    @Test
    fun aMembershipIsBoughtWithTheWalletsCoins() {
        val sheet = paySheet()
        val before = coins
        (sheet as android.view.ViewGroup).let { tap(it, it.context.getString(R.string.pay_dialog_by_wallet)) }
        tap(sheet, sheet.context.getString(R.string.pay_dialog_pay))
        // The expiry before payment counts as 0.0 when the membership has none yet.
        val until = membership.get("vip_expired")?.asDouble ?: 0.0
        // The store is written off the test thread, so it is read under its lock; the test waits
        // until the expiry moves past the earlier value.
        waitFor("the membership") { synchronized(LocalServer.store) { (membership.get("vip_expired")?.asDouble ?: 0.0) > until } }
        // The price shown on the sheet was 30, so exactly 30 coins must leave the wallet, e.g. 500
        // before gives 470 after.
        assertEquals(before - 30, coins, 0.0)
    }

    @Test
    fun payingOnlineLeavesTheMembershipUnpaid() {
        val sheet = paySheet()
        val before = coins
        // The raw element is kept, so an expiry that is still absent also compares equal
        // afterwards.
        val until = membership.get("vip_expired")
        // The first option of the sheet's first RadioGroup must be checked by default, so tapping
        // pay without choosing uses that option.
        assertTrue((sheet as android.view.ViewGroup).let { g ->
            (0 until g.childCount).map { g.getChildAt(it) }.filterIsInstance<android.widget.RadioGroup>().first()
                .let { (it.getChildAt(0) as RadioButton).isChecked }
        })
        tap(sheet, sheet.context.getString(R.string.pay_dialog_pay))
        // No event marks "nothing happened", so the main looper is run ten times with 50 ms
        // pauses, about half a second, before the store is checked.
        repeat(10) { idle(); Thread.sleep(50) }
        assertEquals(until, membership.get("vip_expired"))
        assertEquals(before, coins, 0.0)
    }

    @Test
    fun thePagesShareSheetCopiesItsLink() {
        val page = openPage()
        // The share item is fired through the toolbar's menu instead of a tap on a view.
        page.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_share, 0)
        idle()
        // The share sheet is a plain Dialog, not a fragment, so it is found as the latest dialog
        // Robolectric saw.
        val sheet = org.robolectric.shadows.ShadowDialog.getLatestDialog() as com.renrorel.coterie.widget.ShareTopicDialog
        // three targets: one row holds them all
        val row = sheet.findViewById<RecyclerView>(com.renrorel.coterie.ViewIds.recyclerView)
        // All texts of the row are collected in on-screen order, so the assertion checks both the
        // order and that exactly three targets are shown.
        val shown = (0 until row.childCount).map { texts(row.getChildAt(it)) }.flatten()
        assertEquals(listOf(page.getString(R.string.copy_link), page.getString(R.string.share_send_to_chat), "WeChat"), shown)
        (0 until row.childCount).map { row.getChildAt(it) }.first { page.getString(R.string.copy_link) in texts(it) }.tap()
        idle()
        val clip = page.getSystemService(android.content.ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
        assertTrue(clip.endsWith("h5/vip/garden"))
    }

    @Test
    fun aMembershipsBillIsRefundedFromItsDetail() {
        loginAsMia()
        val before = coins
        // Coins are read before this direct API purchase, so after the refund the wallet must be
        // back at that first reading.
        com.renrorel.coterie.ui.AppScreens.post("token-mia", "v3/vip/buy", """{"identifier": "garden", "price_id": "pr1", "currency": "uvw"}""")
        // The purchase's bill is taken as the last one in the wallet.
        val bill = mia.obj("wallet")!!.getAsJsonArray("bills").last().asJsonObject
        val bills = open(com.renrorel.coterie.ui.me.MyBillActivity::class.java,
            android.content.Intent(com.renrorel.coterie.ui.AppScreens.app, com.renrorel.coterie.ui.me.MyBillActivity::class.java))
        waitFor("the bill") { com.renrorel.coterie.ui.AppScreens.row(bills.window.decorView, "Membership") != null }
        com.renrorel.coterie.ui.AppScreens.row(bills.window.decorView, "Membership")!!.tap()
        var next: android.content.Intent? = null
        // The captured intent is kept in next, because the wait only returns once an activity has
        // been started.
        waitFor("the bill's detail") { com.renrorel.coterie.ui.AppScreens.started(bills)?.also { next = it } != null }
        val detail = open(com.renrorel.coterie.ui.me.MyBillDetailActivity::class.java, next!!)
        val apply = detail.getString(R.string.apply_refund)
        fun find(v: View): View? = if (v is TextView && v.text.toString() == apply) v
            else (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        // the row's click is on the list the row was inflated into
        generateSequence(find(detail.window.decorView)) { it.parent as? View }.first { it.hasOnClickListeners() }.tap()
        idle()
        val dialog = detail.supportFragmentManager.findFragmentByTag(VipRefundDialog::class.java.simpleName) as DialogFragment
        // The texts are joined so that "30" is found even inside a longer line.
        assertTrue("30" in texts(dialog.requireView()).joinToString())
        dialog.requireView().findViewById<View>(R.id.tvGoRefund).tap()
        // Both a refunded bill and a dismissed dialog are waited for, so the refund's whole round
        // trip has finished.
        waitFor("the refund") { bill.get("refunded_status")?.asString == "refunded" && !dialog.isAdded }
        assertEquals(before, coins, 0.0)
    }

    @Test
    fun theSpacesSidePageGivesAMembershipByAWeChatInvite() {
        val app = com.renrorel.coterie.ui.AppScreens.app
        // Installing this package lets the app offer WeChat as a share target.
        shadowOf(app.packageManager).installPackage(android.content.pm.PackageInfo().apply { packageName = "com.tencent.mm" })
        // The pond's icon is written under the store's lock, the same lock the server uses.
        synchronized(LocalServer.store) {
            LocalServer.store.space("pond").add("icon", com.google.gson.JsonParser.parseString("""{"url": "https://example.org/pond.png"}"""))
        }
        Launcher.online()
        loginAsMia()
        val controller = Robolectric.buildActivity(com.renrorel.coterie.NewHomeActivity::class.java).setup()
        val home = controller.get()
        com.renrorel.coterie.NewHomeActivity.openSpace(home, com.renrorel.coterie.model.Coterie().apply { identifier = "pond"; name = "Pond Keepers" })
        // openSpace starts an intent for the home activity; handing it back through newIntent has
        // the running home act on it.
        controller.newIntent(shadowOf(home).nextStartedActivity)
        // the pond's feed: its toolbar's first button opens the side page
        val wrap = home.getNavHostFragment(home.coterieTab)!!.childFragmentManager.fragments.single()
        // The pond's feed is the last fragment whose "coterie" argument names the pond; it is
        // looked up afresh on each wait pass.
        fun pond() = wrap.childFragmentManager.fragments.lastOrNull {
            (it.arguments?.getSerializable("coterie") as? com.renrorel.coterie.model.Coterie)?.identifier == "pond" }
        var button: View? = null
        waitFor("the side page's button") { button = pond()?.view?.findViewById(R.id.action_back); button?.hasOnClickListeners() == true }
        button!!.tap()
        // Frames are run so the drawer's slide-in animation completes before its page is read.
        com.renrorel.coterie.ui.AppScreens.frames(home) // the drawer slides in
        val page = home.supportFragmentManager.findFragmentById(R.id.homeDrawerPage)!!
        var share: View? = null
        waitFor("the space's share row") {
            share = com.renrorel.coterie.ui.AppScreens.row(page.requireView(), "Pond Keepers")?.findViewById(R.id.share)
            share?.hasOnClickListeners() == true
        }
        share!!.tap()
        var sheet: com.renrorel.coterie.widget.ShareTopicDialog? = null
        waitFor("the share sheet") {
            sheet = org.robolectric.shadows.ShadowDialog.getLatestDialog() as? com.renrorel.coterie.widget.ShareTopicDialog; sheet?.isShowing == true }
        // The sheet's targets are split over two lists, so rows from both are searched for the
        // gift entry.
        val rows = listOf(com.renrorel.coterie.ViewIds.recyclerView, com.renrorel.coterie.ViewIds.recyclerView2)
            .flatMap { id -> sheet!!.findViewById<RecyclerView>(id).let { r -> (0 until r.childCount).map { r.getChildAt(it) } } }
        rows.first { "Give VIP" in texts(it) }.tap()
        idle()
        val give = page.childFragmentManager.findFragmentByTag(GiveVipDialog::class.java.simpleName) as DialogFragment
        fun edit(v: View): android.widget.EditText? = v as? android.widget.EditText
            ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { edit(g.getChildAt(it)) } }
        // The first EditText in the gift dialog takes the number of months.
        edit(give.requireView())!!.setText("3")
        tap(give.requireView(), app.getString(R.string.confirm))
        idle()
        val invite = shadowOf(app).nextStartedActivity
        assertEquals("com.tencent.mm", invite.`package`)
        // The invite carries the gift as query parameters: a VIP invite for 3 months.
        assertTrue(invite.getStringExtra(android.content.Intent.EXTRA_TEXT)!!.contains("inviteVip=true&memberDuration=3&giveType=month"))
    }
}
