package com.renrorel.coterie.ui.login

import com.renrorel.coterie.ui.tap
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInfo
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.renrorel.coterie.R
import com.renrorel.coterie.start.LocalServer
import com.renrorel.coterie.store.AccountStore
import com.renrorel.coterie.ui.me.MeScreens.app
import com.renrorel.coterie.ui.me.MeScreens.loginAsMia
import com.renrorel.coterie.ui.me.MeScreens.open
import com.renrorel.coterie.ui.me.MeScreens.started
import com.renrorel.coterie.ui.me.MeScreens.store
import com.renrorel.coterie.ui.me.MeScreens.waitFor
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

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
        screen.findViewById<View>(R.id.next_button).tap()
        return screen
    }

    /** A new [phone] through its code and the password "secret8", up to the WeChat step it asks for. */
    private fun weChatStep(phone: String): org.robolectric.android.controller.ActivityController<BindWXActivity> {
        val input = open(InputPhoneNumActivity::class.java)
        input.findViewById<EditText>(R.id.phone_num).setText(phone)
        input.findViewById<View>(R.id.next_step_button).tap()
        var next: Intent? = null
        waitFor("the code screen") { started(input)?.also { next = it } != null }
        val register = enterCode(next!!, phone)
        waitFor("the password screen") { started(register)?.also { next = it } != null }
        assertEquals(SetPwdActivity::class.java.name, next!!.component!!.className)
        val pwd = open(SetPwdActivity::class.java, next!!)
        pwd.findViewById<EditText>(R.id.pwd).setText("secret8")
        pwd.findViewById<View>(R.id.next_button).tap()
        // the account is made with the code of the device's WeChat (BindWXActivity)
        val wx = started(pwd)!!
        assertEquals(BindWXActivity::class.java.name, wx.component!!.className)
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.tencent.mm" })
        return org.robolectric.Robolectric.buildActivity(BindWXActivity::class.java, wx).setup()
    }

    @Test
    fun aWeChatWithAnAccountOffersToSignInWithIt() {
        val device = "wx-" + com.renrorel.coterie.utils.LogUtils.getDeviceId(app)
        val leo = synchronized(store) { store.users.getValue("u2").also { it.addProperty("wechat_code", device) } }
        val phone = synchronized(store) { leo.get("phone_number") }
        val step = weChatStep("13900000012")
        try {
            val account = step.get()
            account.findViewById<View>(R.id.bind_wechat).tap()
            waitFor("the question") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).tap()
            // signed in with the WeChat, the new phone goes to that account
            waitFor("the phone on Leo's account") { account.isFinishing && synchronized(store) { leo.get("phone_number")?.asString } == "13900000012" }
            assertEquals("u2", AccountStore.user?.id)
        } finally {
            // the closed screen leaves the event bus (the device's WeChat answers every screen on it)
            step.pause().stop().destroy()
            synchronized(store) { leo.remove("wechat_code"); leo.add("phone_number", phone) }
        }
    }

    @Test
    fun anUnusedPhoneIsVerifiedByItsCodeAndGetsAPassword() {
        val account = weChatStep("13900000008").get()
        account.findViewById<View>(R.id.bind_wechat).tap()
        waitFor("the account made") { account.isFinishing }
        val user = synchronized(store) { store.users.values.first { it.get("phone_number")?.asString == "13900000008" } }
        assertEquals("secret8", user.get("password").asString)
        assertEquals(user.get("id").asString, AccountStore.user?.id)
    }

    @Test
    fun aPhoneIsBoundToTheAccountByItsCode() {
        loginAsMia()
        val bind = open(BindPhoneActivity::class.java, Intent(app, BindPhoneActivity::class.java).putExtra("type", 4))
        bind.findViewById<EditText>(R.id.phone_num).setText("13900000009")
        bind.findViewById<View>(R.id.next_button).tap()
        var next: Intent? = null
        waitFor("the code screen") { started(bind)?.also { next = it } != null }
        val register = enterCode(next!!, "13900000009")
        waitFor("the phone bound") { register.isFinishing }
        assertEquals("13900000009", synchronized(store) { store.users.getValue("u1").get("phone_number").asString })
        assertEquals("13900000009", AccountStore.user?.phone_number)
    }

    @Test
    fun aCountryChosenFromTheListGivesThePhoneItsCode() {
        val input = open(InputPhoneNumActivity::class.java)
        input.findViewById<View>(R.id.country).tap()
        val request = shadowOf(input).nextStartedActivityForResult
        val choose = open(ChooseCountryCodeActivity::class.java, request.intent)
        val list = choose.findViewById<android.widget.ListView>(R.id.countryList)
        val codes = app.resources.getStringArray(R.array.country_code)
        list.performItemClick(list, 1, 1L)
        assertEquals(true, choose.isFinishing)
        shadowOf(input).receiveResult(request.intent, shadowOf(choose).resultCode, shadowOf(choose).resultIntent)
        assertEquals(codes[1], input.findViewById<EditText>(R.id.country_code).text.toString())
    }

    @Test
    fun aPhoneOfAnotherAccountIsMovedHereOnceConfirmed() {
        synchronized(store) {
            store.users["u-ray"] = com.google.gson.JsonObject().apply {
                addProperty("id", "u-ray"); addProperty("nickname", "Ray"); addProperty("country_code", "86"); addProperty("phone_number", "13900000010")
            }
        }
        loginAsMia()
        val bind = open(BindPhoneActivity::class.java, Intent(app, BindPhoneActivity::class.java).putExtra("type", 4))
        bind.findViewById<EditText>(R.id.phone_num).setText("13900000010")
        bind.findViewById<View>(R.id.next_button).tap()
        var next: Intent? = null
        waitFor("the code screen") { started(bind)?.also { next = it } != null }
        val register = enterCode(next!!, "13900000010")
        waitFor("the other account shown") { started(register)?.also { next = it } != null }
        val info = open(com.renrorel.coterie.NavigationHostActivity::class.java, next!!)
        waitFor("Ray's account") { com.renrorel.coterie.ui.me.MeScreens.shows(info, "Ray") }
        info.findViewById<View>(R.id.confirmReBind).tap()
        waitFor("the question") { ShadowDialog.getLatestDialog() is AlertDialog }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).tap()
        waitFor("the phone moved") { info.isFinishing }
        val (mia, ray) = synchronized(store) { store.users.getValue("u1").deepCopy() to store.users.getValue("u-ray").deepCopy() }
        synchronized(store) { store.users.getValue("u1").addProperty("phone_number", "13800000001") }
        assertEquals("13900000010", mia.get("phone_number").asString)
        assertEquals(null, ray.get("phone_number"))
    }
}
