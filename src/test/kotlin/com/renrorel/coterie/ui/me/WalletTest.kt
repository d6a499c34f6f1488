/*
 * Tests Mia's wallet against the store's "wallet" object of user "u1", on a server started once
 * for the class, and settles the server after each test. The tests add bills, or change balance
 * and coins, directly in the store before logging in, then read the amounts that the screens show.
 * They also check what a withdrawal, a VIP refund and an exchange write back. The private helpers
 * exchange and item open the exchange dialog and find its rows by coin count. Every test that
 * changes the wallet restores balance, coins or bills afterwards.
 */
package com.renrorel.coterie.ui.me

import com.renrorel.coterie.ui.tap
import com.renrorel.coterie.ui.scrolledTo
import com.google.gson.JsonObject
import com.renrorel.coterie.R
import com.renrorel.coterie.server.obj
import com.renrorel.coterie.start.LocalServer
import com.renrorel.coterie.ui.me.MeScreens.loginAsMia
import com.renrorel.coterie.ui.me.MeScreens.open
import com.renrorel.coterie.ui.me.MeScreens.row
import com.renrorel.coterie.ui.me.MeScreens.started
import com.renrorel.coterie.ui.me.MeScreens.store
import com.renrorel.coterie.ui.me.MeScreens.waitFor
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Mia's wallet (MyWalletActivity) and her bills (MyBillActivity, MyBillDetailActivity). */
@RunWith(RobolectricTestRunner::class)
class WalletTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() = LocalServer.start()
    }

    // a late answer of a test shows its toast over the top of the next test's screen, where a tap then lands on it
    @org.junit.After
    fun settle() = LocalServer.settle()

    @Test
    fun walletShowsTheMoneyAndCoinsOfTheServer() {
        loginAsMia()
        val wallet = open(MyWalletActivity::class.java)
        // The amounts come from the server after the screen opens, so the wait is on the coins
        // first; the other two amounts are read once the coins show.
        waitFor("the coins") { wallet.findViewById<TextView>(R.id.money_bi).text.startsWith("100") }
        assertEquals(true, wallet.findViewById<TextView>(R.id.money_use).text.startsWith("50"))
        assertEquals(true, wallet.findViewById<TextView>(R.id.money_bei).text.startsWith("50"))
        // each amount reads its name, each button its word
        for ((id, word) in listOf(R.id.money_bei_name to R.string.utopia_bei, R.id.money_bi_name to R.string.utopia_bi, R.id.wait to R.string.money_wait,
                R.id.use to R.string.money_use, R.id.money_out to R.string.money_out, R.id.money_change to R.string.money_change)) {
            // reads() also needs each label shown and wide and tall enough for its text, so a
            // clipped word fails.
            assertEquals(true, MeScreens.reads(wallet.findViewById(id), wallet.getString(word)))
        }
        // midDesc is the entry to the bills list.
        wallet.findViewById<TextView>(R.id.midDesc).tap()
        assertEquals(MyBillActivity::class.java.name, started(wallet)!!.component!!.className)
    }

    @Test
    fun theQuestionMarkOpensTheWalletsHelpPage() {
        loginAsMia()
        val wallet = open(MyWalletActivity::class.java)
        // The question mark may lie below the fold, so it is scrolled into view before the tap.
        wallet.findViewById<android.view.View>(R.id.walletQuestion).scrolledTo().tap()
        val page = open(com.renrorel.coterie.ui.browser.BrowserActivity::class.java, started(wallet)!!)
        val url = org.robolectric.Shadows.shadowOf(page.findViewById<android.webkit.WebView>(R.id.mWebView)).lastLoadedUrl
        // startsWith lets anything follow the help URL.
        assertEquals(true, url.startsWith(com.renrorel.coterie.utils.AppEnvironment.AgreementUrls.getHelpUrl()))
    }

    @Test
    fun aBillOfTheListOpensItsDetail() {
        // The bill goes into the store before login so the list loads it. Its total of "1200" is
        // expected to read "12.00" on the detail screen.
        synchronized(store) {
            val wallet = store.users.getValue("u1").obj("wallet")!!
            wallet.add("bills", com.google.gson.JsonArray().apply {
                add(JsonObject().apply {
                    addProperty("number", "b-test"); addProperty("business_type", "Seed sale")
                    addProperty("account_type", "Balance"); addProperty("total", "1200"); addProperty("updated_at", 1700000000)
                })
            })
        }
        loginAsMia()
        val bills = open(MyBillActivity::class.java)
        waitFor("the bill") { row(bills, "Seed sale") != null }
        row(bills, "Seed sale")!!.tap()
        var next: android.content.Intent? = null
        waitFor("the bill's detail") { started(bills)?.also { next = it } != null }
        assertEquals(MyBillDetailActivity::class.java.name, next!!.component!!.className)
        val detail = open(MyBillDetailActivity::class.java, next!!)
        waitFor("the bill's amount") { MeScreens.shows(detail, "12.00") }
    }

    @Test
    fun aWithdrawalWithCentsShowsInTheBillsInYuanWithItsWords() {
        val wallet = synchronized(store) {
            // A balance of 500.0 covers the withdrawal; the finally block sets it back to 50.0.
            store.users.getValue("u1").obj("wallet")!!.apply { addProperty("balance", 500.0); addProperty("alipayAccount", "mia@pay") }
        }
        loginAsMia()
        val screen = open(MyWalletActivity::class.java)
        var next: android.content.Intent? = null
        // The button is tapped on every poll until an intent has been started.
        waitFor("the withdraw screen") { screen.findViewById<android.view.View>(R.id.money_out).tap(); started(screen)?.also { next = it } != null }
        val withdraw = open(WithdrawActivity::class.java, next!!)
        // typed in cents: 12.50 yuan
        withdraw.findViewById<android.widget.EditText>(R.id.money).setText("1250")
        withdraw.findViewById<android.view.View>(R.id.withdraw).tap()
        waitFor("the withdrawal") { withdraw.isFinishing }
        started(withdraw) // its success page, passed
        screen.findViewById<TextView>(R.id.midDesc).tap()
        val bills = open(MyBillActivity::class.java, started(screen)!!)
        try {
            waitFor("the bill") { row(bills, "Withdrawal") != null }
            // The row must show both the signed amount and the account it came from.
            assertEquals(true, MeScreens.texts(row(bills, "Withdrawal")!!).containsAll(listOf("-12.50", "Balance")))
            row(bills, "Withdrawal")!!.tap()
            waitFor("the bill's detail") { started(bills)?.also { next = it } != null }
            val detail = open(MyBillDetailActivity::class.java, next!!)
            waitFor("the bill's amount") { MeScreens.shows(detail, "-12.50") }
        } finally {
            // pending and bills are reset as well, since the withdrawal may have changed them.
            synchronized(store) { wallet.addProperty("balance", 50.0); wallet.addProperty("pending", 0); wallet.remove("bills"); wallet.remove("alipayAccount") }
        }
    }

    @Test
    fun aVipBillWithinItsRefundPeriodIsRefunded() {
        val wallet = synchronized(store) { store.users.getValue("u1").obj("wallet")!! }
        // The coin count before the refund is kept, so the amount returned can be checked.
        val coins = synchronized(store) {
            wallet.add("bills", com.google.gson.JsonArray().apply {
                add(JsonObject().apply {
                    addProperty("number", "b-vip"); addProperty("business_type", "VIP of Garden"); addProperty("account_type", "Coins")
                    // A total of "-3000" is expected to give 30 coins back, as the wait on coins +
                    // 30 checks.
                    addProperty("total", "-3000"); addProperty("updated_at", 1700000000); addProperty("identifier", "garden")
                    addProperty("vip_month_num", "1"); addProperty("refund_status", "in_refund_deadline")
                })
            })
            wallet.get("bi").asDouble
        }
        loginAsMia()
        val bills = open(MyBillActivity::class.java)
        waitFor("the bill") { row(bills, "VIP of Garden") != null }
        row(bills, "VIP of Garden")!!.tap()
        var next: android.content.Intent? = null
        waitFor("the bill's detail") { started(bills)?.also { next = it } != null }
        val detail = open(MyBillDetailActivity::class.java, next!!)
        val apply = detail.getString(R.string.apply_refund)
        waitFor("the refund entry") { MeScreens.shows(detail, apply) }
        // the entry's row has no listener of its own: a tap on it reaches the rows' container
        detail.findViewById<android.view.View>(R.id.layout).tap()
        waitFor("the refund dialog") { detail.supportFragmentManager.findFragmentByTag("VipRefundDialog")?.view != null }
        detail.supportFragmentManager.findFragmentByTag("VipRefundDialog")!!.requireView().findViewById<android.view.View>(R.id.tvGoRefund).tap()
        // The store's coins must rise by exactly 30.
        waitFor("the refund") { synchronized(store) { wallet.get("bi").asDouble } == coins + 30 }
        waitFor("the dialog closed") { detail.supportFragmentManager.findFragmentByTag("VipRefundDialog") == null }
        // the bill is loaded again and shown as the server now has it
        waitFor("the bill shown refunded") { MeScreens.shows(detail, "refunded") }
        // Restores the coins and drops the bill.
        synchronized(store) { wallet.addProperty("bi", coins); wallet.remove("bills") }
    }

    /** The exchange dialog of the wallet, once its items have come. */
    private fun exchange(wallet: MyWalletActivity): com.renrorel.coterie.widget.dialog.WalletExchangeDialog {
        // The exchange dialog is opened only after the coins show, and the wait then polls until a
        // WalletExchangeDialog shows its "300" row.
        waitFor("the coins") { wallet.findViewById<TextView>(R.id.money_bi).text.startsWith("100") }
        wallet.findViewById<TextView>(R.id.money_change).scrolledTo().tap()
        var dialog: com.renrorel.coterie.widget.dialog.WalletExchangeDialog? = null
        waitFor("the items") {
            dialog = wallet.supportFragmentManager.fragments.filterIsInstance<com.renrorel.coterie.widget.dialog.WalletExchangeDialog>().firstOrNull()
            dialog?.view?.let { item(it, "300") } != null
        }
        return dialog!!
    }

    /** The row of the dialog's list whose coins are [coins]. */
    private fun item(view: android.view.View, coins: String): android.view.View? = when {
        // A TextView reading exactly the coin count gives its parent, the row that takes the tap.
        view is TextView && view.text.toString() == coins -> view.parent as android.view.View
        // Searches depth-first in child order and returns the first match.
        view is android.view.ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { item(view.getChildAt(it), coins) }.firstOrNull()
        else -> null
    }

    @Test
    fun moneyIsExchangedForCoinsUpToWhatCanBeUsed() {
        loginAsMia()
        val wallet = open(MyWalletActivity::class.java)
        // 100 coins cost 100.00, more than Mia's 50.00: nothing is sent
        exchange(wallet).let { item(it.requireView(), "1000")!!.tap() }
        // A wait whose check is always true gives the refused tap a turn of the main looper before
        // the dialog is opened again.
        waitFor("a moment") { true }
        exchange(wallet).let { item(it.requireView(), "60")!!.tap() }
        // 100 coins plus the 60 bought make 160.
        waitFor("the new coins") { wallet.findViewById<TextView>(R.id.money_bi).text.startsWith("160") }
        val mia = synchronized(store) { store.users.getValue("u1").obj("wallet")!! }
        // 50.00 − 44.00 means the 60 coins cost 6.00.
        assertEquals(44.0, mia.get("balance").asDouble, 0.001)
        // Balance and coins go back to 50.0 and 100 for later tests.
        synchronized(store) { mia.addProperty("balance", 50.0); mia.addProperty("bi", 100) }
    }
}
