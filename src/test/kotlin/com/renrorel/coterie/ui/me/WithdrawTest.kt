/*
 * Drives Mia's wallet through Robolectric against a local server started once for the class, and
 * checks each withdrawal by the screens it opens and by the wallet stored for user u1. Each test
 * first writes the wallet fields straight into the shared store under its lock. It then logs in,
 * opens MyWalletActivity and taps its money_out button until a next screen is started. With an
 * Alipay account that screen is WithdrawActivity; without one it is BindAliPayActivity, which
 * leads through a phone code to the withdraw screen.
 */
package com.renrorel.coterie.ui.me

import com.renrorel.coterie.ui.tap
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.renrorel.coterie.ui.login.RegisterActivity
import com.renrorel.coterie.R
import com.renrorel.coterie.server.obj
import com.renrorel.coterie.start.LocalServer
import com.renrorel.coterie.ui.me.MeScreens.loginAsMia
import com.renrorel.coterie.ui.me.MeScreens.open
import com.renrorel.coterie.ui.me.MeScreens.started
import com.renrorel.coterie.ui.me.MeScreens.store
import com.renrorel.coterie.ui.me.MeScreens.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Withdrawing from the wallet (MyWalletActivity → WithdrawActivity) to Mia's Alipay account. */
@RunWith(RobolectricTestRunner::class)
class WithdrawTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() = LocalServer.start()
    }

    /** The withdraw screen of Mia's wallet, with 500 yuan (none pending) and her Alipay account. */
    private fun withdrawScreen(): WithdrawActivity {
        // The wallet is edited under the store's lock, as every other read of the store in these
        // tests is, before the app can load it.
        synchronized(store) {
            // getValue throws if there is no user u1, and the !! throws if that user has no wallet
            // object, so the test stops at once on a store without them.
            store.users.getValue("u1").obj("wallet")!!.apply {
                addProperty("balance", 500.0); addProperty("pending", 0.0); addProperty("alipayAccount", "mia@pay"); addProperty("realName", "Mia")
            }
        }
        loginAsMia()
        val wallet = open(MyWalletActivity::class.java)
        var next: android.content.Intent? = null
        // The tap is repeated on each poll until started(wallet) yields an intent, which is kept
        // in next; a single tap could come before the wallet has loaded and start nothing.
        waitFor("the withdraw screen") {
            wallet.findViewById<View>(R.id.money_out).tap()
            started(wallet)?.also { next = it } != null
        }
        // The intent caught above becomes the withdraw activity under test; a null here means the
        // wait gave up without a screen.
        return open(WithdrawActivity::class.java, next!!)
    }

    @Test
    fun anAmountInCentsIsWithdrawnToTheAlipayAccount() {
        val screen = withdrawScreen()
        // the wallet comes in fen, as the typed amount: 500 yuan is shown as such
        assertEquals("500.00", screen.findViewById<TextView>(R.id.canUse).text.toString())
        val money = screen.findViewById<EditText>(R.id.money)
        // The test expects 99 to leave the withdraw button off while 250 lets the withdrawal go
        // through.
        money.setText("99")
        assertFalse(screen.findViewById<View>(R.id.withdraw).isEnabled)
        money.setText("250")
        screen.findViewById<View>(R.id.withdraw).tap()
        // The screen finishing is the sign that the withdrawal answer came back.
        waitFor("the withdrawal") { screen.isFinishing }
        assertEquals(WithdrawSuccessActivity::class.java.name, started(screen)!!.component!!.className)
        // The typed 250 is stored as pending 2.5, that is 250 / 100, with a 0.001 tolerance for
        // the double.
        assertEquals(2.5, synchronized(store) { store.users.getValue("u1").obj("wallet")!!.get("pending").asDouble }, 0.001)
    }

    @Test
    fun withoutAnAlipayAccountWithdrawingBindsOneByThePhonesCode() {
        synchronized(store) {
            // The account is removed so that money_out takes the binding path, with 20 in the
            // balance and nothing pending.
            store.users.getValue("u1").obj("wallet")!!.apply { addProperty("balance", 20.0); addProperty("pending", 0.0); remove("alipayAccount") }
        }
        loginAsMia()
        val wallet = open(MyWalletActivity::class.java)
        var next: android.content.Intent? = null
        waitFor("the Alipay form") {
            wallet.findViewById<View>(R.id.money_out).tap()
            started(wallet)?.also { next = it } != null
        }
        // Without an account the wallet's money_out opens the binding form instead of the withdraw
        // screen.
        val form = open(BindAliPayActivity::class.java, next!!)
        form.findViewById<EditText>(R.id.alipayAccount).setText("mia@pay")
        form.findViewById<EditText>(R.id.realName).setText("Mia")
        form.findViewById<View>(R.id.next_button).tap()
        // Submitting the form starts RegisterActivity for a phone code; the !! fails if the form
        // started nothing.
        val register = open(RegisterActivity::class.java, started(form)!!)
        // The code the local server stored under this key is read under the lock, and stays null
        // until it has been sent.
        val code = { synchronized(store) { store.codes["86:13800000001"] } }
        waitFor("the code sent") { code() != null }
        register.findViewById<EditText>(R.id.verify_code).setText(code())
        register.findViewById<View>(R.id.next_button).tap()
        // The screen after the code is caught as it starts, and checked below to be the withdraw
        // screen.
        waitFor("the withdraw screen") { started(register)?.also { next = it } != null }
        assertEquals(WithdrawActivity::class.java.name, next!!.component!!.className)
        assertEquals("mia@pay", synchronized(store) { store.users.getValue("u1").obj("wallet")!!.get("alipayAccount").asString })
    }

    @Test
    fun changingTheAccountOpensTheAlipayFormFilledWithTheOldOne() {
        val screen = withdrawScreen()
        // changeAccount asks for confirmation first; the click below picks the dialog button
        // labelled with R.string.yeah.
        screen.findViewById<View>(R.id.changeAccount).tap()
        com.renrorel.coterie.space.SpaceKit.click(screen, screen.getString(R.string.yeah))
        // The form is opened with the intent the confirmation started, and must come filled with
        // the stored account and name.
        val form = open(BindAliPayActivity::class.java, started(screen)!!)
        assertEquals("mia@pay", form.findViewById<EditText>(R.id.alipayAccount).text.toString())
        assertEquals("Mia", form.findViewById<EditText>(R.id.realName).text.toString())
    }
}
