/*
 * Links WeChat either to the signed-in account or, during sign-up, to a new phone registration.
 * Tapping the WeChat button opens WeChat login; the resulting code arrives as a WxLoginCodeEvent
 * on the main thread, and bindWxMode sends it to bindWeChat or registerWithMobile. A registration
 * error reaches BindErrorConsumer, which can offer loginWithWeChat with the same code; that path
 * stores the user and then binds the phone from the intent extras. A successful bind, by response
 * or by request code 84, adds "wechat" to the stored user's login methods, posts
 * WxBindSuccessEvent and closes the screen.
 */
package com.renrorel.coterie.ui.login

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.ViewModelProvider
import com.renrorel.coterie.CourseNavigator
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.drawableOf
import com.renrorel.coterie.extension.onLoginSuccess
import com.renrorel.coterie.extension.stringOf
import com.renrorel.coterie.network.RequestHelper
import com.renrorel.coterie.network.ServerThrowable
import com.renrorel.coterie.network.viewmodel.LoginViewModel
import com.renrorel.coterie.network.viewmodel.UserViewModel
import com.renrorel.coterie.proxy.WxBindSuccessEvent
import com.renrorel.coterie.proxy.WxLoginCodeEvent
import com.renrorel.coterie.store.AccountStore
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.utils.AppInstallChecker
import com.renrorel.coterie.utils.CoterieTextUtils
import com.renrorel.coterie.utils.IntentKeys
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.utils.RequestCodes
import com.renrorel.coterie.utils.openWeChatLogin
import com.renrorel.coterie.utils.showError as showErrorMessage
import com.renrorel.coterie.widget.dialog.AskDialog
import com.renrorel.coterie.widget.glide.GlideLoader
import io.reactivex.functions.Consumer
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class BindWXActivity : AppBaseActivity() {
    /**
     * Grey background that marks the WeChat button as unavailable.
     */
    private val defaultBgRes = R.drawable.default_round_corner_bg_gary
    private var assistTextColor = 0
    /**
     * True when binding WeChat to the current account, false when registering the phone with a
     * WeChat code; read once from the "bindWX" extra.
     */
    private var bindWxMode = false
    /**
     * Both view models are created on first use and scoped to this activity.
     */
    private val loginViewModel by lazy { ViewModelProvider(this)[LoginViewModel::class.java] }
    private val userViewModel by lazy { ViewModelProvider(this)[UserViewModel::class.java] }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bind_wx)
        bindWxMode = intent.getBooleanExtra("bindWX", false)
        if (bindWxMode) {
            findViewById<AppCompatTextView>(R.id.bindWxInfo).visibility = View.VISIBLE
        }
        findViewById<AppCompatImageView>(R.id.back).setOnClickListener {
            finish()
        }
        // Without WeChat, the button is greyed, disabled and shows a hint, and it gets no click
        // listener, so no code event can start from here.
        if (!AppInstallChecker.isWeChatInstalled()) {
            assistTextColor = resources.getColor(R.color.colorAssistText)
            findViewById<AppCompatTextView>(R.id.bind_wx).setTextColor(assistTextColor)
            findViewById<LinearLayout>(R.id.bind_wechat).setBackgroundResource(defaultBgRes)
            findViewById<AppCompatImageView>(R.id.bind_wechat_image).setImageDrawable(drawableOf(R.drawable.svg_bind_wx_2))
            findViewById<AppCompatTextView>(R.id.checkWxExist).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.bind_wechat).setEnabled(false)
        } else {
            findViewById<LinearLayout>(R.id.bind_wechat).setEnabled(true)
            findViewById<LinearLayout>(R.id.bind_wechat).setOnClickListener {
                openWeChatLogin(applicationContext)
                LogUtils.log("1、打开微信，获取code")
            }
        }

        // The avatar loads only when a user is stored, with a size suffix computed from the target
        // view.
        AccountStore.user?.let { me ->
            GlideLoader.with(this)
                    .load(me.avatar?.url + CoterieTextUtils.buildOssSizeSuffix(findViewById<AppCompatImageView>(R.id.wechat_image)))
                    .placeholder(R.drawable.svg_select_user_head_img_default_img)
                    .transform(com.werb.a.e())
                    .into(findViewById<AppCompatImageView>(R.id.wechat_image))
        }

    }


    /**
     * Single-button notice with no follow-up action, for a WeChat account that is already bound.
     */
    private fun showWxUsedDialog() {
        val fragmentManager = supportFragmentManager
        val dialog = AskDialog.newInstance().apply {
            this@apply.content(stringOf(R.string.wx_has_already_used))
            this@apply.setSingleButton(true)
            this@apply.positive(stringOf(R.string.hao))
        }
        dialog.show(fragmentManager, AskDialog::class.java.simpleName)
    }

    /**
     * Offers to sign in with the already registered WeChat account, reusing the same code.
     */
    private fun showWeChatUsedDialog(code: String) {
        val fragmentManager = supportFragmentManager
        val dialog = AskDialog.newInstance().apply {
            this@apply.content(stringOf(R.string.wechat_alread_used))
            this@apply.positive(stringOf(R.string.bind)) {
                loginWithWeChat(code)
            }
        }
        dialog.show(fragmentManager, AskDialog::class.java.simpleName)
    }

    private fun bindWeChat(event: WxLoginCodeEvent) {
        // On success the WeChat method is recorded and the screen closes even if no user is
        // stored; a failed bind that carries a user opens that account's info screen, and
        // otherwise nothing happens.
        loginViewModel.bindWx(event.code, { bindInfo: BindResponsInfo ->
            when {
                bindInfo.bindSuccess -> {
                    AccountStore.user?.let { u ->
                        u.login_methods = u.login_methods?.plus("wechat")
                        AccountStore.user = u
                        EventBus.getDefault().post(WxBindSuccessEvent())
                    }
                    finish()
                }
                else -> when {
                    bindInfo.user != null -> CourseNavigator.navigateToExistAccountInfo(this, bindInfo)
                }
            }
        }, {
            error: ServerThrowable ->

            when {
                // Only "already_used" gets a dialog, the same notice as showWxUsedDialog; all
                // other server errors are dropped here.
                error.error.error.code == "already_used" -> {
                    val fragmentManager = supportFragmentManager
                    val dialog = AskDialog.newInstance().apply {
                        this@apply.content(stringOf(R.string.wx_has_already_used))
                        this@apply.setSingleButton(true)
                        this@apply.positive(stringOf(R.string.hao))
                    }
                    dialog.show(fragmentManager, AskDialog::class.java.simpleName)
                }
            }
        })

    }

    private fun loginWithWeChat(code: String) {
        LogUtils.log("4、微信登录")
        // On success the user is stored and the phone is bound; the second callback closes the
        // screen and the third hides the loading indicator, with their triggers set by
        // LoginViewModel.
        loginViewModel.loginWithWeChat(code, { u: UserInfo ->
            saveUserAndBindMobile(u)
        }, {
            finish()
        }, {
            showLoading(false)
        })
    }

    /**
     * The WeChat user is stored before the phone bind starts, and that same user is what
     * onLoginSuccess receives once the bind succeeds.
     */
    private fun saveUserAndBindMobile(u: UserInfo) {
        AccountStore.user = u
        LogUtils.log("5、绑定手机号")
        bindMobile(u)
    }

    private fun bindMobile(u:UserInfo) {
        val countryCode = intent.getStringExtra(IntentKeys.Keys.countryCodeKey)
        val phoneNum = intent.getStringExtra(IntentKeys.Keys.phoneNumKey)
        val verifyCode = intent.getStringExtra(IntentKeys.Keys.verifyCodeKey)
        val pwd = intent.getStringExtra(IntentKeys.Keys.pwdKey)
        // Only a success callback is given, so bind failures get no handling here.
        loginViewModel.bindMobile(countryCode, phoneNum, pwd, verifyCode, { onLoginSuccess(u)})
    }


    private fun registerWithMobile(code: String?) {
        LogUtils.log("3、注册手机号")

        val countryCode = intent.getStringExtra(IntentKeys.Keys.countryCodeKey)
        val phoneNum = intent.getStringExtra(IntentKeys.Keys.phoneNumKey)
        val verifyCode = intent.getStringExtra(IntentKeys.Keys.verifyCodeKey)
        val pwd = intent.getStringExtra(IntentKeys.Keys.pwdKey)

        // All four extras and the code must be present: each !! throws before any request is sent
        // if its value is null.
        userViewModel.register(RegisterWithoutPersonInfoRequest(
                countryCode!!,
                phoneNum!!,
                verifyCode!!,
                pwd!!,
                code!!))
                .subscribe({ u: UserInfo ->
                    onLoginSuccess(u)
                    LogUtils.log("3.1 onRegisterSuccess")
                }, BindErrorConsumer(this, code))
                .apply {
                    // The subscription is handed to RequestHelper together with this activity.
                    RequestHelper.bindLifecycle(this, this@BindWXActivity)
                }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK is handled; other results leave the screen open.
        if(resultCode == Activity.RESULT_OK) {
            if(requestCode == RequestCodes.loginFlow) {
                setResult(Activity.RESULT_OK)
                finish()
            } else if(requestCode == 84) {
                AccountStore.user?.let { u ->
                    u.login_methods = u.login_methods?.plus("wechat")
                    AccountStore.user = u
                    EventBus.getDefault().post(WxBindSuccessEvent())
                }
                finish()
            }
        }
    }

    /**
     * Runs on the main thread, so it can show dialogs and start requests directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun wxLoginCodeEvent(event: WxLoginCodeEvent) {
        Log.d("MyEventBus", javaClass.name + " WxLoginCodeEvent " + event)
        if (bindWxMode) bindWeChat(event) else {
            LogUtils.log("2、添加code = ${event.code}，注册手机号")
            registerWithMobile(event.code)
        }
    }

    /**
     * Every close, whether from back, a bind or a result, plays the slide-right exit animation.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.activity_anim_left_half_to_current, R.anim.activity_anim_current_to_right)
    }

    /**
     * Keeps the activity and the WeChat code so error handling can call back into the activity's
     * dialogs.
     */
    private class BindErrorConsumer(
            private val activity: BindWXActivity,
            private val code:String
    ) : Consumer<Throwable> {
        override fun accept(e: Throwable) {
            onError(e)
        }

        private fun onError(e: Throwable) {
            // Expects a ServerThrowable; its error body is turned into JSON with the shared Gson
            // and handed to showErrorMessage, whose callback receives an object exposing
            // error.code.
            val res = (e as ServerThrowable).error
            val me = com.renrorel.coterie.utils.AppConfig.gson.toJson(res)
            activity.showErrorMessage(me, { error ->
                LogUtils.log("3.2 responseError = $me}")
                // "wechat_registered" offers sign-in with this code, "wechat_already_bound" shows
                // the plain notice, and any other code shows the generic message.
                when (error.error.code) {
                    "wechat_registered" -> {
                        activity.showWeChatUsedDialog(code)
                    }
                    "wechat_already_bound" -> {
                        activity.showWxUsedDialog()
                    }
                    else -> {
                        LogUtils.log("3.3 responseError = $me")
                        activity.showErrorMessage(me)
                    }
                }
            })
        }

    }

    companion object
}
