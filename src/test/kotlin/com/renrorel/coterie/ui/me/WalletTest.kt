package com.renrorel.coterie.ui.me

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

    @Test
    fun walletShowsTheMoneyAndCoinsOfTheServer() {
        loginAsMia()
        val wallet = open(MyWalletActivity::class.java)
        waitFor("the coins") { wallet.findViewById<TextView>(R.id.money_bi).text.startsWith("100") }
        assertEquals(true, wallet.findViewById<TextView>(R.id.money_use).text.startsWith("50"))
        wallet.findViewById<TextView>(R.id.midDesc).performClick()
        assertEquals(MyBillActivity::class.java.name, started(wallet)!!.component!!.className)
    }

    @Test
    fun aBillOfTheListOpensItsDetail() {
        synchronized(store) {
            val wallet = store.users.getValue("u1").obj("wallet")!!
            wallet.add("bills", com.google.gson.JsonArray().apply {
                add(JsonObject().apply {
                    addProperty("number", "b-test"); addProperty("business_type", "Seed sale")
                    addProperty("account_type", "balance"); addProperty("total", "12"); addProperty("updated_at", 1700000000)
                })
            })
        }
        loginAsMia()
        val bills = open(MyBillActivity::class.java)
        waitFor("the bill") { row(bills, "Seed sale") != null }
        row(bills, "Seed sale")!!.performClick()
        waitFor("the bill's detail") { started(bills)?.component?.className == MyBillDetailActivity::class.java.name }
    }
}
