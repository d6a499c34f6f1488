/*
 * Drives Mia's account screens against the local server's in-memory store: renaming, resetting a
 * password by SMS code, logging out and binding WeChat. Each test works a screen with taps and
 * waits for the screen or AccountStore to show the server's answer. It then checks the user record
 * in the store. The store is shared by the class's tests, so tests that change Mia's record put
 * the seed value back at the end.
 */
package com.renrorel.coterie.ui.me

import com.renrorel.coterie.ui.tap
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInfo
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.renrorel.coterie.R
import com.renrorel.coterie.start.LocalServer
import com.renrorel.coterie.store.AccountStore
import com.renrorel.coterie.ui.login.ChangePwdActivity
import com.renrorel.coterie.ui.login.FindPwdActivity
import com.renrorel.coterie.ui.me.MeScreens.app
import com.renrorel.coterie.ui.me.MeScreens.loginAsMia
import com.renrorel.coterie.ui.me.MeScreens.open
import com.renrorel.coterie.ui.me.MeScreens.reads
import com.renrorel.coterie.ui.me.MeScreens.started
import com.renrorel.coterie.ui.me.MeScreens.store
import com.renrorel.coterie.ui.me.MeScreens.waitFor
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.utils.Param
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Mia's account: her nickname, a new password by a verification code, logging out. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() = LocalServer.start()
    }

    /**
     * Mia is user u1; the JsonObject returned is the store's own record, so the property changes
     * below edit the store in place.
     */
    private fun mia() = synchronized(store) { store.users.getValue("u1") }

    @Test
    fun aNewNicknameIsSentAndKept() {
        loginAsMia()
        val screen = open(MyNameActivity::class.java)
        screen.findViewById<EditText>(R.id.nameEdit).setText("Mia G")
        // Tapping descLayout sends the name, and the screen finishes once it is saved.
        screen.findViewById<View>(R.id.descLayout).tap()
        waitFor("the name saved") { screen.isFinishing }
        assertEquals("Mia G", mia().get("nickname").asString)
        // Both the server record and the local AccountStore user must carry the new name.
        assertEquals("Mia G", AccountStore.user?.nickname)
        // Puts back the seed nickname for the other tests.
        synchronized(store) { mia().addProperty("nickname", "Mia") }
    }

    @Test
    fun aForgottenPasswordIsResetByTheCodeSentToThePhone() {
        // The country code and phone come in as extras, and the store keys each sent code as
        // country:phone, here 86:13800000001.
        val find = open(FindPwdActivity::class.java, Intent(app, FindPwdActivity::class.java)
            .putExtra(Param.COUNTRY_CODE, "86").putExtra(Param.PHONE, "13800000001"))
        // the code is asked for as the screen opens (the SMS service can't be had: the server keeps it)
        waitFor("the code sent") { synchronized(store) { store.codes["86:13800000001"] } != null }
        // A code that is expected not to match the one the server keeps, so the next step must not
        // start.
        find.findViewById<EditText>(R.id.vf_code).setText("000000")
        assertTrue(reads(find.findViewById(R.id.next_button), app.getString(R.string.next_step)))
        find.findViewById<View>(R.id.next_button).tap()
        // Gives the answer to the wrong code a moment before checking that nothing was started.
        waitFor("a moment") { true }
        assertEquals(null, started(find))
        // Now the kept code is typed, so verification passes and the new password screen is
        // started.
        find.findViewById<EditText>(R.id.vf_code).setText(synchronized(store) { store.codes["86:13800000001"] })
        find.findViewById<View>(R.id.next_button).tap()
        var next: Intent? = null
        waitFor("the new password screen") { started(find)?.also { next = it } != null }
        assertEquals(ChangePwdActivity::class.java.name, next!!.component!!.className)
        // The started intent itself is opened, so ChangePwdActivity gets whatever extras
        // FindPwdActivity put on it.
        val change = open(ChangePwdActivity::class.java, next!!)
        change.findViewById<EditText>(R.id.pwd).setText("secret9")
        assertTrue(reads(change.findViewById(R.id.next_button), app.getString(R.string.next_step)))
        change.findViewById<View>(R.id.next_button).tap()
        waitFor("the password changed") { change.isFinishing }
        assertEquals("secret9", mia().get("password").asString)
        // Puts back the seed password for the other tests.
        synchronized(store) { mia().addProperty("password", "secret1") }
    }

    @Test
    fun logoutLeavesTheAccount() {
        loginAsMia()
        val info = open(MyInfoActivity::class.java)
        info.findViewById<View>(R.id.exitLayout).tap()
        // Logging out first asks in an AlertDialog, and its positive button confirms.
        waitFor("the question") { ShadowDialog.getLatestDialog() is AlertDialog }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).tap()
        waitFor("logged out") { !LogUtils.isLoggedIn() }
        // Logging out also clears the AccountStore user.
        assertFalse(AccountStore.user != null)
    }

    @Test
    fun theDevicesWeChatIsBoundFromTheAccountScreen() {
        // A package named com.tencent.mm is registered so WeChat looks installed and the row
        // offers to bind.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.tencent.mm" })
        loginAsMia()
        val info = open(MyInfoActivity::class.java)
        val bound = info.findViewById<TextView>(R.id.mWxIsBind)
        waitFor("the WeChat row") { bound.text.toString() == info.getString(R.string.click_to_bind) }
        info.findViewById<View>(R.id.mBindWxLayout).tap()
        // Once bound, the row shows the WeChat account's name and the user's login methods include
        // wechat.
        waitFor("WeChat bound") { bound.text.toString() == "WeChat user" }
        assertEquals(true, AccountStore.user?.login_methods?.contains("wechat"))
        // Removes the WeChat fields from Mia's record so she is unbound again.
        synchronized(store) { mia().remove("wechat_code"); mia().remove("wechat_nickname") }
    }
}
