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
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A tip to a topic's author (ToTaDialog and its pay sheet), from a topic of the space's feed. */
@RunWith(RobolectricTestRunner::class)
class TipDialogTest {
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

    @Test
    fun aTipPaidFromTheWalletGoesToTheAuthor() {
        Launcher.online()
        loginAsMia()
        val home = Robolectric.buildActivity(NewHomeActivity::class.java).setup()
        NewHomeActivity.openSpace(home.get(), Coterie().apply { identifier = "garden"; name = "Garden Club" })
        home.newIntent(shadowOf(home.get()).nextStartedActivity)
        val detail = home.get()
        var tip: View? = null
        waitFor("the topic's tip button") { tip = row(detail.window.decorView, "Tomatoes in May")?.findViewById(R.id.tipActionLayout); tip?.hasOnClickListeners() == true }
        tip!!.performClick()
        waitFor("the tip dialog") { detail.supportFragmentManager.findFragmentByTag("dialog") is ToTaDialog }
        val dialog = detail.supportFragmentManager.findFragmentByTag("dialog") as ToTaDialog
        waitFor("the amounts") { (dialog.view?.findViewById<RecyclerView>(R.id.recycleToTa)?.childCount ?: 0) > 1 }
        val amount = (dialog.view!!.findViewById<RecyclerView>(R.id.recycleToTa).getChildAt(0) as ViewGroup)
        val token = (0 until amount.childCount).map { amount.getChildAt(it) }.filterIsInstance<TextView>()
            .firstNotNullOf { it.text.toString().toIntOrNull() }
        dialog.requireView().findViewById<View>(R.id.btnToTaGo).performClick()
        idle()
        val pay = (dialog.childFragmentManager.findFragmentByTag("ToTa_Pay") as DialogFragment).requireView()
        find(pay, app.getString(R.string.pay_dialog_by_wallet))!!.performClick()
        val mine = coins("u1")
        val leos = coins("u2")
        find(pay, app.getString(R.string.pay_dialog_pay))!!.performClick()
        waitFor("the tip") { LocalServer.store.tips.any { it.get("target").asString == "topic:t2" } }
        assertEquals(mine - token, coins("u1"), 0.0)
        assertEquals(leos + token, coins("u2"), 0.0)
    }
}
