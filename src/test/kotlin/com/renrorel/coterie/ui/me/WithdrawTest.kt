package com.renrorel.coterie.ui.me

import android.view.View
import android.widget.EditText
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

    @Test
    fun anAmountInCentsIsWithdrawnToTheAlipayAccount() {
        synchronized(store) {
            store.users.getValue("u1").obj("wallet")!!.apply {
                addProperty("balance", 500.0); addProperty("alipayAccount", "mia@pay"); addProperty("realName", "Mia")
            }
        }
        loginAsMia()
        val wallet = open(MyWalletActivity::class.java)
        var next: android.content.Intent? = null
        waitFor("the withdraw screen") {
            wallet.findViewById<View>(R.id.money_out).performClick()
            started(wallet)?.also { next = it } != null
        }
        val screen = open(WithdrawActivity::class.java, next!!)
        val money = screen.findViewById<EditText>(R.id.money)
        money.setText("99")
        assertFalse(screen.findViewById<View>(R.id.withdraw).isEnabled)
        money.setText("250")
        screen.findViewById<View>(R.id.withdraw).performClick()
        waitFor("the withdrawal") { screen.isFinishing }
        assertEquals(WithdrawSuccessActivity::class.java.name, started(screen)!!.component!!.className)
        assertEquals(2.5, synchronized(store) { store.users.getValue("u1").obj("wallet")!!.get("pending").asDouble }, 0.001)
    }
}
