package com.renrorel.coterie.ui.login

import android.content.Intent
import android.view.View
import android.widget.EditText
import com.renrorel.coterie.R
import com.renrorel.coterie.start.LocalServer
import com.renrorel.coterie.store.AccountStore
import com.renrorel.coterie.ui.me.MeScreens.app
import com.renrorel.coterie.ui.me.MeScreens.loginAsMia
import com.renrorel.coterie.ui.me.MeScreens.open
import com.renrorel.coterie.ui.me.MeScreens.started
import com.renrorel.coterie.ui.me.MeScreens.store
import com.renrorel.coterie.ui.me.MeScreens.waitFor
import com.renrorel.coterie.utils.IntentKeys
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A new phone number: the code sent to it (register, bind a phone), checked on RegisterActivity. */
@RunWith(RobolectricTestRunner::class)
class RegisterTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() = LocalServer.start()
    }

    private fun code(phone: String) = synchronized(store) { store.codes["86:$phone"] }

    /** The code screen [intent] opens: it asks for the code at once; the code sent is typed and sent on. */
    private fun enterCode(intent: Intent, phone: String): RegisterActivity {
        val screen = open(RegisterActivity::class.java, intent)
        waitFor("the code sent") { code(phone) != null }
        screen.findViewById<EditText>(R.id.verify_code).setText(code(phone))
        screen.findViewById<View>(R.id.next_button).performClick()
        return screen
    }

    @Test
    fun anUnusedPhoneIsVerifiedByItsCodeAndGetsAPassword() {
        val input = open(InputPhoneNumActivity::class.java)
        input.findViewById<EditText>(R.id.phone_num).setText("13900000008")
        input.findViewById<View>(R.id.next_step_button).performClick()
        var next: Intent? = null
        waitFor("the code screen") { started(input)?.also { next = it } != null }
        val register = enterCode(next!!, "13900000008")
        waitFor("the password screen") { started(register)?.also { next = it } != null }
        assertEquals(SetPwdActivity::class.java.name, next!!.component!!.className)
        val pwd = open(SetPwdActivity::class.java, next!!)
        pwd.findViewById<EditText>(R.id.pwd).setText("secret8")
        pwd.findViewById<View>(R.id.next_button).performClick()
        // the account is made with WeChat's code (BindWXActivity): a sign-in service, not rebuilt
        val wx = started(pwd)!!
        assertEquals(BindWXActivity::class.java.name, wx.component!!.className)
        assertEquals("secret8", wx.getStringExtra(IntentKeys.Keys.pwdKey))
        assertEquals(code("13900000008"), wx.getStringExtra(IntentKeys.Keys.verifyCodeKey))
    }

    @Test
    fun aPhoneIsBoundToTheAccountByItsCode() {
        loginAsMia()
        val bind = open(BindPhoneActivity::class.java, Intent(app, BindPhoneActivity::class.java).putExtra("type", 4))
        bind.findViewById<EditText>(R.id.phone_num).setText("13900000009")
        bind.findViewById<View>(R.id.next_button).performClick()
        var next: Intent? = null
        waitFor("the code screen") { started(bind)?.also { next = it } != null }
        val register = enterCode(next!!, "13900000009")
        waitFor("the phone bound") { register.isFinishing }
        assertEquals("13900000009", synchronized(store) { store.users.getValue("u1").get("phone_number").asString })
        assertEquals("13900000009", AccountStore.user?.phone_number)
    }
}
