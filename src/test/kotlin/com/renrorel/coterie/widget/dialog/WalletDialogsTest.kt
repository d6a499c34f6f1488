/*
 * Tests the wallet's dialogs through MyWalletActivity against a LocalServer, checking the store's
 * wallet object after each action. The openWallet helper logs in and waits until the coin balance
 * is shown. The tapRow helper waits for a tagged dialog to show a text, then taps the nearest
 * clickable view at or above it. The find helper is the exact-text search both helpers use.
 * Exchange tests compare "bi" and "balance"; top-up tests compare the wallet's "orders" array
 * before and after.
 */
package com.renrorel.coterie.widget.dialog

import com.renrorel.coterie.ui.tap
import com.renrorel.coterie.ui.scrolledTo
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.renrorel.coterie.R
import com.renrorel.coterie.server.obj
import com.renrorel.coterie.start.Launcher
import com.renrorel.coterie.start.LocalServer
import com.renrorel.coterie.ui.AppScreens.app
import com.renrorel.coterie.ui.AppScreens.loginAsMia
import com.renrorel.coterie.ui.AppScreens.open
import com.renrorel.coterie.ui.AppScreens.shows
import com.renrorel.coterie.ui.AppScreens.waitFor
import com.renrorel.coterie.ui.me.MyWalletActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The wallet's dialogs: topping up (RechargeDialog, RechargeResultDialog) and exchanging money
 * for coins (WalletExchangeDialog), as the wallet's buttons open them. */
@RunWith(RobolectricTestRunner::class)
class WalletDialogsTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() = LocalServer.start()
    }

    /**
     * This is re-read on each use, so every check sees the store's current wallet.
     */
    private val wallet get() = LocalServer.store.users.getValue("u1").obj("wallet")!!

    /**
     * A key that is missing reads as 0.0, so a wallet with no coins yet compares as zero.
     */
    private fun com.google.gson.JsonObject.num(key: String) = get(key)?.asDouble ?: 0.0

    private fun openWallet(): MyWalletActivity {
        Launcher.online()
        loginAsMia()
        val screen = open(MyWalletActivity::class.java, Intent(app, MyWalletActivity::class.java))
        // The coin count is filled in only after the wallet loads, so an empty text means the
        // screen is not ready.
        waitFor("the wallet") { screen.findViewById<TextView>(R.id.money_bi).text.isNotEmpty() }
        return screen
    }

    /** Waits for the dialog of [tag] to show the row with [text], and taps that row. */
    private fun tapRow(screen: MyWalletActivity, tag: String, text: String) {
        var view: View? = null
        // The dialog may not have been added yet, so both the fragment and the text are looked up
        // again on each pass.
        waitFor("\"$text\" in $tag") {
            view = (screen.supportFragmentManager.findFragmentByTag(tag) as? DialogFragment)?.view?.let { find(it, text) }
            view != null
        }
        // Rows often carry the listener on a parent, so the loop climbs until it finds a view with
        // one; the !! then fails the test if none was found.
        while (view != null && !view!!.hasOnClickListeners()) view = view!!.parent as? View
        view!!.tap()
    }

    /**
     * A match needs the whole text to be equal; an EditText is a TextView too and can match.
     */
    private fun find(view: View, text: String): View? = when (view) {
        is TextView -> view.takeIf { it.text.toString() == text }
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
    }

    @Test
    fun anExchangedItemTurnsBalanceIntoCoins() {
        val screen = openWallet()
        val balance = wallet.num("balance")
        val coins = wallet.num("bi")
        // The button may lie below the fold, so it is scrolled into view first.
        screen.findViewById<View>(R.id.money_change).scrolledTo().tap()
        tapRow(screen, "exchangeMoneyDialog", "300")
        waitFor("the coins") { synchronized(LocalServer.store) { wallet.num("bi") == coins + 300 } }
        // 300 coins cost 30 of the balance, e.g. a balance of 100 becomes 70.
        assertEquals(balance - 30, wallet.num("balance"), 0.0)
        // The coin count is shown as a whole number first, e.g. 1200.0 coins is matched as "1200".
        waitFor("the wallet shown anew") { screen.findViewById<TextView>(R.id.money_bi).text.startsWith("${(coins + 300).toInt()}") }
        // its bill reads the coins bought with their word (once the toast over the toolbar has gone)
        waitFor("the toast gone") { !shows(screen, app.getString(R.string.exchange_success)) }
        screen.findViewById<View>(R.id.midDesc).tap()
        // The bill screen is opened from the intent the wallet started.
        val bills = open(com.renrorel.coterie.ui.me.MyBillActivity::class.java, com.renrorel.coterie.ui.AppScreens.started(screen)!!)
        waitFor("the bill") { shows(bills, "300.00 Coins") }
    }

    @Test
    fun anItemDearerThanTheBalanceIsRefused() {
        val screen = openWallet()
        val coins = wallet.num("bi")
        screen.findViewById<View>(R.id.money_change).scrolledTo().tap()
        tapRow(screen, "exchangeMoneyDialog", "1000")
        // This check comes right after the tap with no wait, so the refusal must appear without a
        // round trip to the server.
        assertTrue(shows(screen, app.getString(R.string.warning_pay_money)))
        assertEquals(coins, wallet.num("bi"), 0.0)
    }

    @Test
    fun aTopUpIsOrderedAndItsUnpaidResultShown() {
        val screen = openWallet()
        screen.findViewById<View>(R.id.money_in).tap()
        // "60.00" is the price row of the top-up dialog.
        tapRow(screen, "rechargeDialog", "60.00")
        waitFor("the result") { screen.supportFragmentManager.findFragmentByTag(RechargeResultDialog::class.java.simpleName)?.view != null }
        val result = screen.supportFragmentManager.findFragmentByTag(RechargeResultDialog::class.java.simpleName)!!.requireView()
        // The order is never paid in this setup, so the result dialog shows the failure text.
        assertEquals(app.getString(R.string.recharge_defeat), result.findViewById<TextView>(R.id.text).text.toString())
        val order = wallet.getAsJsonArray("orders").last().asJsonObject
        assertEquals("unpaid", order.get("status").asString)
        assertTrue(order.get("token").asDouble == 60.0)
    }

    @Test
    fun aCustomAmountIsOrderedWithinItsRangeOnly() {
        val screen = openWallet()
        // Orders are counted under the store's lock; a wallet with no orders array counts as 0.
        val orders = { synchronized(LocalServer.store) { wallet.getAsJsonArray("orders")?.size() ?: 0 } }
        val before = orders()
        screen.findViewById<View>(R.id.money_in).tap()
        waitFor("the custom row") {
            (screen.supportFragmentManager.findFragmentByTag("rechargeDialog") as? DialogFragment)?.view?.findViewById<View>(R.id.virtualMoney) != null
        }
        val dialog = (screen.supportFragmentManager.findFragmentByTag("rechargeDialog") as DialogFragment).requireView()
        // the last row of the list: the amount of one's own
        val rows = generateSequence(dialog.findViewById<View>(R.id.virtualMoney)) { it.parent as? View }
            .first { it is androidx.recyclerview.widget.RecyclerView } as androidx.recyclerview.widget.RecyclerView
        // The row is scrolled to and fetched anew on each call, since the list can rebind or
        // recycle its holder views.
        fun custom(): View {
            rows.scrollToPosition(rows.adapter!!.itemCount - 1)
            com.renrorel.coterie.ui.AppScreens.idle()
            return rows.findViewHolderForAdapterPosition(rows.adapter!!.itemCount - 1)!!.itemView
        }
        custom().tap()
        // The custom row's amount field shows only after the row has been tapped.
        waitFor("the amount field") { custom().findViewById<View>(R.id.llVirtual).visibility == View.VISIBLE }
        val confirm = find(dialog, app.getString(R.string.confirm))!!
        // 5 coins are below the 10 the holder takes: nothing is ordered
        custom().findViewById<android.widget.EditText>(R.id.virtualMoney).setText("5")
        com.renrorel.coterie.ui.AppScreens.idle()
        confirm.tap()
        // The refusal is asserted right after the tap, so it is shown on the spot without a server
        // call.
        assertTrue(shows(screen, app.getString(R.string.withdraw_input_right_please)))
        assertEquals(before, orders())
        custom().findViewById<android.widget.EditText>(R.id.virtualMoney).setText("1500")
        com.renrorel.coterie.ui.AppScreens.idle()
        confirm.tap()
        waitFor("the order") { orders() == before + 1 }
        val order = wallet.getAsJsonArray("orders").last().asJsonObject
        assertEquals("unpaid", order.get("status").asString)
        assertEquals(1500.0, order.get("token").asDouble, 0.0)
        // 1500 coins order an amount of 15, that is 100 coins per unit of money.
        assertEquals(15.0, order.get("amount").asDouble, 0.0)
    }
}
