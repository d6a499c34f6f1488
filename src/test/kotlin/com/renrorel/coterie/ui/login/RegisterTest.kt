/*
 * Walks a new phone number through the sign-up screens and the phone-binding screen, with
 * LocalServer started once for the class. The path is InputPhoneNumActivity, then RegisterActivity
 * for the code, then SetPwdActivity. After that it goes to BindWXActivity when a WeChat package is
 * installed, or to ImprovePersonalInfoActivity when none is. The MeScreens helpers do the work:
 * open builds screens, waitFor polls, started returns the intent a screen launched, and store is
 * the server's data. The store outlives each test, so every test uses its own phone number. Tests
 * that change a seed record put it back afterwards.
 */
package com.renrorel.coterie.ui.login

import com.renrorel.coterie.ui.tap
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInfo
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.renrorel.coterie.NewHomeActivity
import com.renrorel.coterie.R
import com.renrorel.coterie.start.Launcher
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.start.LocalServer
import com.renrorel.coterie.store.AccountStore
import com.renrorel.coterie.ui.me.MeScreens.app
import com.renrorel.coterie.ui.me.MeScreens.loginAsMia
import com.renrorel.coterie.ui.me.MeScreens.open
import com.renrorel.coterie.ui.me.MeScreens.reads
import com.renrorel.coterie.ui.me.MeScreens.started
import com.renrorel.coterie.ui.me.MeScreens.store
import com.renrorel.coterie.ui.me.MeScreens.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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

    /**
     * The store keeps sent codes under the country code and phone, here 86 and the given number.
     * The value is null until the server has sent one.
     */
    private fun code(phone: String) = synchronized(store) { store.codes["86:$phone"] }

    /** The code screen [intent] opens: it asks for the code at once; the code sent is typed and sent on. */
    private fun enterCode(intent: Intent, phone: String): RegisterActivity {
        // RegisterActivity asks for a code as it opens, so the code appears in the store without
        // any tap.
        val screen = open(RegisterActivity::class.java, intent)
        waitFor("the code sent") { code(phone) != null }
        screen.findViewById<EditText>(R.id.verify_code).setText(code(phone))
        // The button must read the next-step text before the tap, which checks the screen's state
        // and not only the code's arrival.
        assertTrue(reads(screen.findViewById(R.id.next_button), app.getString(R.string.next_step)))
        screen.findViewById<View>(R.id.next_button).tap()
        return screen
    }

    /** A new [phone] through its code and the password "secret8", up to the WeChat step it asks for. */
    private fun weChatStep(phone: String): org.robolectric.android.controller.ActivityController<BindWXActivity> {
        val input = open(InputPhoneNumActivity::class.java)
        input.findViewById<EditText>(R.id.phone_num).setText(phone)
        assertTrue(reads(input.findViewById(R.id.next_step_button), app.getString(R.string.next_step)))
        input.findViewById<View>(R.id.next_step_button).tap()
        var next: Intent? = null
        // The also block keeps the intent that started returns, so the loop ends holding the next
        // screen's intent.
        waitFor("the code screen") { started(input)?.also { next = it } != null }
        val register = enterCode(next!!, phone)
        waitFor("the password screen") { started(register)?.also { next = it } != null }
        // A new phone's code leads to SetPwdActivity; the bind-phone tests reach other screens
        // from the same code step.
        assertEquals(SetPwdActivity::class.java.name, next!!.component!!.className)
        val pwd = open(SetPwdActivity::class.java, next!!)
        pwd.findViewById<EditText>(R.id.pwd).setText("secret8")
        // The package is installed before the password is sent. This makes the next step
        // BindWXActivity; the Noa test, with no package, goes to ImprovePersonalInfoActivity
        // instead.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.tencent.mm" })
        pwd.findViewById<View>(R.id.next_button).tap()
        // the account is made with the code of the device's WeChat (BindWXActivity)
        val wx = started(pwd)!!
        assertEquals(BindWXActivity::class.java.name, wx.component!!.className)
        // The controller is returned, not the activity, so a caller can take the screen through
        // pause, stop and destroy.
        return org.robolectric.Robolectric.buildActivity(BindWXActivity::class.java, wx).setup()
    }

    @Test
    fun aWeChatWithAnAccountOffersToSignInWithIt() {
        val device = "wx-" + com.renrorel.coterie.utils.LogUtils.getDeviceId(app)
        // Leo's record (u2) is given the device's WeChat code, so the WeChat on this device
        // belongs to an existing account.
        val leo = synchronized(store) { store.users.getValue("u2").also { it.addProperty("wechat_code", device) } }
        // Leo's current phone element is saved so the finally block can restore it.
        val phone = synchronized(store) { leo.get("phone_number") }
        val step = weChatStep("13900000012")
        try {
            val account = step.get()
            account.findViewById<View>(R.id.bind_wechat).tap()
            waitFor("the question") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).tap()
            // signed in with the WeChat, the new phone goes to that account
            waitFor("the phone on Leo's account") { account.isFinishing && synchronized(store) { leo.get("phone_number")?.asString } == "13900000012" }
            // After the positive answer the app holds u2, not a new account for 13900000012.
            assertEquals("u2", AccountStore.user?.id)
        } finally {
            // the closed screen leaves the event bus (the device's WeChat answers every screen on it)
            step.pause().stop().destroy()
            // Leo is put back as seeded: no WeChat code and his old phone, so later tests find him
            // unchanged.
            synchronized(store) { leo.remove("wechat_code"); leo.add("phone_number", phone) }
        }
    }

    @Test
    fun anUnusedPhoneIsVerifiedByItsCodeAndGetsAPassword() {
        val account = weChatStep("13900000008").get()
        account.findViewById<View>(R.id.bind_wechat).tap()
        waitFor("the account made") { account.isFinishing }
        // The new account is found by its phone, because the server gives it an id the test cannot
        // know beforehand.
        val user = synchronized(store) { store.users.values.first { it.get("phone_number")?.asString == "13900000008" } }
        assertEquals("secret8", user.get("password").asString)
        assertEquals(user.get("id").asString, AccountStore.user?.id)
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.LEGACY)
    fun aNewUserWithoutWeChatRegistersWithANicknameAndAnAvatar() {
        // Starting logged out makes needLogin send home to LoginActivity.
        AccountStore.logout()
        // The avatar comes from a file picked from the album, so the read permission is granted
        // beforehand.
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE)
        val home = Launcher.launch() as NewHomeActivity
        // Waits for from to start a screen and returns that intent; each step below opens the
        // screen its predecessor started.
        fun next(from: android.app.Activity): Intent {
            var intent: Intent? = null
            waitFor("the next screen") { started(from)?.also { intent = it } != null }
            return intent!!
        }
        try {
            // from home, as a guest: log in, the phone, its code, a password
            LogUtils.needLogin(home)
            val login = open(LoginActivity::class.java, next(home))
            login.findViewById<View>(R.id.phone).tap()
            val input = open(InputPhoneNumActivity::class.java, next(login))
            input.findViewById<EditText>(R.id.phone_num).setText("13900000031")
            input.findViewById<View>(R.id.next_step_button).tap()
            val register = enterCode(next(input), "13900000031")
            val pwd = open(SetPwdActivity::class.java, next(register))
            pwd.findViewById<EditText>(R.id.pwd).setText("secret31")
            pwd.findViewById<View>(R.id.next_button).tap()
            // no WeChat on the device: a nickname, a gender and an avatar from the album
            val info = open(ImprovePersonalInfoActivity::class.java, next(pwd))
            info.findViewById<View>(R.id.head_img_click_area).tap()
            val pick = next(info)
            val picture = java.io.File(app.cacheDir, "me.png")
            // An 80 by 60 RGB PNG is written into the cache and handed back as the album pick's
            // file URI.
            javax.imageio.ImageIO.write(java.awt.image.BufferedImage(80, 60, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", picture)
            shadowOf(info).receiveResult(pick, android.app.Activity.RESULT_OK, Intent().setData(android.net.Uri.fromFile(picture)))
            // Receiving the picture makes the info screen start CropImageActivity. The crop's own
            // result code and intent are fed back to the info screen, as the system would do.
            val cropIntent = next(info)
            val crop = open(CropImageActivity::class.java, cropIntent)
            crop.findViewById<View>(R.id.complete).tap()
            shadowOf(info).receiveResult(cropIntent, shadowOf(crop).resultCode, shadowOf(crop).resultIntent)
            info.findViewById<EditText>(R.id.user_name).setText("Noa")
            info.findViewById<View>(R.id.sexy).tap()
            // The gender choice opens as a DialogFragment tagged menuDialog; its female row is
            // tapped once the fragment exists.
            waitFor("the gender menu") { info.supportFragmentManager.findFragmentByTag("menuDialog") != null }
            val menu = info.supportFragmentManager.findFragmentByTag("menuDialog") as androidx.fragment.app.DialogFragment
            com.renrorel.coterie.ui.me.MeScreens.row(menu.requireView(), info.getString(R.string.female))!!.tap()
            info.findViewById<View>(R.id.next_button).tap()
            waitFor("the account made") { info.isFinishing }
            val user = synchronized(store) { store.users.values.first { it.get("phone_number")?.asString == "13900000031" } }
            assertEquals("Noa" to "secret31", user.get("nickname").asString to user.get("password").asString)
            // Only a non-empty avatar is checked, since its stored value is set by the server.
            assertEquals(false, user.get("avatar")?.asString.isNullOrEmpty())
            // home shows Noa logged in: her name heads the me tab
            val me = com.renrorel.coterie.ui.me.MeScreens.meTab(home)
            waitFor("Noa on the me tab") { com.renrorel.coterie.ui.me.MeScreens.row(me, "Noa") != null }
        } finally {
            // Launcher.close runs even on failure, so the home screen does not outlive the test.
            Launcher.close()
        }
    }

    @Test
    fun aPhoneIsBoundToTheAccountByItsCode() {
        loginAsMia()
        // Mia binds the phone from her account; this test and the one that moves a phone both open
        // the screen with the same type extra.
        val bind = open(BindPhoneActivity::class.java, Intent(app, BindPhoneActivity::class.java).putExtra("type", 4))
        bind.findViewById<EditText>(R.id.phone_num).setText("13900000009")
        bind.findViewById<View>(R.id.next_button).tap()
        var next: Intent? = null
        waitFor("the code screen") { started(bind)?.also { next = it } != null }
        val register = enterCode(next!!, "13900000009")
        waitFor("the phone bound") { register.isFinishing }
        // The new phone reaches both the server's record for u1 and the AccountStore copy.
        assertEquals("13900000009", synchronized(store) { store.users.getValue("u1").get("phone_number").asString })
        assertEquals("13900000009", AccountStore.user?.phone_number)
    }

    @Test
    fun aCountryChosenFromTheListGivesThePhoneItsCode() {
        val input = open(InputPhoneNumActivity::class.java)
        input.findViewById<View>(R.id.country).tap()
        // The country list is opened for a result, so its request intent is kept to hand the
        // answer back.
        val request = shadowOf(input).nextStartedActivityForResult
        val choose = open(ChooseCountryCodeActivity::class.java, request.intent)
        val list = choose.findViewById<android.widget.ListView>(R.id.countryList)
        val codes = app.resources.getStringArray(R.array.country_code)
        // Clicking position 1 should finish the list with codes[1], the second entry of the
        // country_code array.
        list.performItemClick(list, 1, 1L)
        assertEquals(true, choose.isFinishing)
        // The chooser's result is passed back by hand, as Robolectric does not deliver it.
        shadowOf(input).receiveResult(request.intent, shadowOf(choose).resultCode, shadowOf(choose).resultIntent)
        assertEquals(codes[1], input.findViewById<EditText>(R.id.country_code).text.toString())
    }

    @Test
    fun aPhoneOfAnotherAccountIsMovedHereOnceConfirmed() {
        synchronized(store) {
            // Ray (u-ray) is added already holding 13900000010, so Mia's bind finds the phone
            // taken.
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
        // A taken phone's code step starts a screen showing the other account, not a finish.
        waitFor("the other account shown") { started(register)?.also { next = it } != null }
        val info = open(com.renrorel.coterie.NavigationHostActivity::class.java, next!!)
        waitFor("Ray's account") { com.renrorel.coterie.ui.me.MeScreens.shows(info, "Ray") }
        info.findViewById<View>(R.id.confirmReBind).tap()
        waitFor("the question") { ShadowDialog.getLatestDialog() is AlertDialog }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).tap()
        waitFor("the phone moved") { info.isFinishing }
        // Deep copies are taken under the lock before Mia's phone is reset, so the assertions see
        // the state right after the move.
        val (mia, ray) = synchronized(store) { store.users.getValue("u1").deepCopy() to store.users.getValue("u-ray").deepCopy() }
        // Mia gets her seed phone back for the tests that follow.
        synchronized(store) { store.users.getValue("u1").addProperty("phone_number", "13800000001") }
        assertEquals("13900000010", mia.get("phone_number").asString)
        assertEquals(null, ray.get("phone_number"))
    }
}
