/*
 * Runs one screen that takes an SMS verification code for a phone number and uses it for the flow
 * picked by an integer type in the launching intent: register, set a password, bind or change a
 * phone, bind or unbind Alipay, unbind WeChat, verify an account, or register through WeChat. On
 * creation it reads the country code, phone and type from the intent. It then either resumes a
 * 60-second resend countdown from a send timestamp kept in shared preferences or requests a fresh
 * code. The code input view enables the next button once the code is complete. The next step then
 * either calls a wallet, user or login request directly (types 6, 7, 8, 10, 11) or first checks
 * the code through LoginViewModel and continues in onPageFinished. Successful paths update
 * AccountStore.user, post events, set RESULT_OK and finish, and onActivityResult repeats those
 * steps for results that come back to this screen.
 */
package com.renrorel.coterie.ui.login

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import androidx.lifecycle.ViewModelProvider
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.CourseNavigator
import com.renrorel.coterie.EventBus2
import com.renrorel.coterie.R
import com.renrorel.coterie.api.request.App
import com.renrorel.coterie.api.request.BindAlipayRequest
import com.renrorel.coterie.api.request.Mobile
import com.renrorel.coterie.api.request.WechatRegisterRequest
import com.renrorel.coterie.extension.colorOf
import com.renrorel.coterie.extension.onLoginSuccess
import com.renrorel.coterie.extension.stringOf
import com.renrorel.coterie.network.RequestHelper
import com.renrorel.coterie.network.ServerThrowable
import com.renrorel.coterie.network.req.LoginRequests as LoginReq
import com.renrorel.coterie.network.req.UserReq
import com.renrorel.coterie.network.req.WalletRequest as WalletReq
import com.renrorel.coterie.network.viewmodel.LoginViewModel
import com.renrorel.coterie.proxy.ChangePhoneSuccessEvent
import com.renrorel.coterie.proxy.WeChatUnbindEvent
import com.renrorel.coterie.store.AccountStore
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.ui.browser.BrowserActivity
import com.renrorel.coterie.ui.me.BindAliPayActivity
import com.renrorel.coterie.ui.me.WithdrawActivity
import com.renrorel.coterie.utils.AppConfig
import com.renrorel.coterie.utils.AppEnvironment
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.utils.Param
import com.renrorel.coterie.utils.RequestCodes
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.widget.share.ShareActivity
import io.reactivex.functions.Consumer
import kotlinx.android.synthetic.main.activity_register.*
import org.greenrobot.eventbus.EventBus

class RegisterActivity : AppBaseActivity() {
    /**
     * Created on first use and scoped to this activity; every verify-code request, code check and
     * bind or change-mobile call goes through it.
     */
    private val loginViewModel by lazy {
        ViewModelProvider(this).get(LoginViewModel::class.java)
    }

    /**
     * Set from the Param.CODE and Param.PHONE extras in onCreate; both are lateinit, so any use
     * before onCreate throws.
     */
    private lateinit var countryCode: String
    private lateinit var phoneNum: String
    /**
     * Selects the flow. Going by onGetVerifyCodeClick: 2 set password, 3/4/10 bind phone, 5/9
     * change phone, 6 bind Alipay, 7 unbind Alipay, 8 unbind WeChat, anything else register.
     */
    private var registerType = 0
    /**
     * Drives the resend countdown shown on get_verify_code. It is created in onCreate before any
     * COUNT_DOWN message is sent, and onDestroy drops its pending messages.
     */
    private lateinit var handler: Handler
    private val redBackgroundRes = R.drawable.default_round_corner_bg_red
    private val greyBackgroundRes = R.drawable.default_round_corner_bg_f4f4f4
    private val enabledTextColor = MyApp.instance.colorOf(R.color.color_FFFFFF)
    /**
     * Stays 0 until onCreate reads colorAssistText, so updateNextButton must not run before then.
     */
    private var assistTextColor = 0


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)

        assistTextColor = resources.getColor(R.color.colorAssistText)

        get_verify_code.setOnClickListener { onGetVerifyCodeClick() }
        // onInputComplete enables or disables the next button, and onTipsChange shows the tips
        // view when its flag is true. Visibility is only written when it actually changes.
        verify_code.setCodeListener(object : InputIdentifyCodeView.Companion.CodeChangeListener {
            override fun onInputComplete(isNumberComplete: Boolean) {
                updateNextButton(isNumberComplete)
            }

            override fun onTipsChange(isNumberComplete: Boolean) {
                if (isNumberComplete) {
                    if (tips.visibility != View.VISIBLE) {
                        tips.visibility = View.VISIBLE
                    }
                } else {
                    if (tips.visibility != View.GONE) {
                        tips.visibility = View.GONE
                    }
                }
            }
        })
        // A missing type reads as 0, which gets the register title here and the REGISTER reason in
        // onGetVerifyCodeClick.
        registerType = intent.getIntExtra(Param.TYPE, 0)
        titleText.text = when (registerType) {
            2, 3, 4, 5, 6, 7, 10, 11 -> stringOf(R.string.input_verify_code)
            8 -> stringOf(R.string.verify_phone)
            9 -> stringOf(R.string.verify_account)
            else -> stringOf(R.string.new_user_register)
        }
        next_button.setOnClickListener {
            onNextStepClick()
        }
        back.setOnClickListener { finish() }
        countryCode = intent.getStringExtra(Param.CODE)
        phoneNum = intent.getStringExtra(Param.PHONE)
        // For countryCode "1" and phoneNum "5550100" the label reads "+1 5550100".
        phone_num.text = buildString {
            append("+")
            append(countryCode)
            append(" ")
            append(phoneNum)
        }
        needHelp.setOnClickListener {
            BrowserActivity.start(this, AppEnvironment.AgreementUrls.needHelpUrl(), stringOf(R.string.need_help))
        }
        // The countdown handler must exist before either branch below sends it a COUNT_DOWN
        // message or calls onGetVerifyCodeClick.
        handler = CountDownHandler(get_verify_code)
        val sendTime = getSendTime()
        // A stored time of 0 means no code is pending, so a new one is requested.
        if (sendTime != 0L) {
            // The remaining seconds are 60 minus the whole seconds since the last send. A send 20
            // s ago gives 40, and the countdown resumes at 40. Elapsed times of 60 s or more give
            // 0 or less. A timestamp in the future gives more than 60. Under one second elapsed
            // gives exactly 60. Each of these falls outside 1..59 and triggers a new request.
            val escapeTime = 60 - ((System.currentTimeMillis() - sendTime) / 1000).toInt()
            if (escapeTime !in 1..59) {
                // Posting queues the request on the button's message queue, so it runs after
                // onCreate has returned.
                get_verify_code.post { onGetVerifyCodeClick() }
            } else {
                val m = Message.obtain()
                m.what = RequestCodes.COUNT_DOWN
                m.arg1 = escapeTime
                handler.sendMessage(m)
            }
        } else {
            get_verify_code.post { onGetVerifyCodeClick() }
        }
    }


    /**
     * Only acts when the enabled state changes. Enabled means a red background with white text;
     * disabled means the grey background with the assist color.
     */
    private fun updateNextButton(isCodeComplete: Boolean) {
        if (next_button.isEnabled != isCodeComplete) {
            next_button.isEnabled = isCodeComplete
            next_button.setBackgroundResource(if (isCodeComplete) redBackgroundRes else greyBackgroundRes)
            next_button.setTextColor(if (isCodeComplete) enabledTextColor else assistTextColor)
        }
    }

    /**
     * Reads whatever the code view currently holds and branches on registerType. Types 6, 7, 8, 10
     * and 11 finish their work here; the rest go through a code check first.
     */
    private fun onNextStepClick() {
        val code = verify_code.code

        if (registerType == 6) {
            // The BindAlipayRequest comes from the "name" extra that Starter.start writes from
            // bindWalletRequest. Only the verify code is filled in here.
            val request = intent?.getSerializableExtra("name") as BindAlipayRequest
            request.verifyCode = code
            // The Void success consumer does nothing; the follow-up runs in the completion
            // callback. That callback starts a wallet fetch and then finishes at once without
            // waiting for it. The fetch result is posted as refreshWalletWithRes and opens
            // WithdrawActivity.
            val single = RequestHelper.handleResponse(WalletReq.bindAlipay(request))
                    .compose(RequestHelper.transformer(showLoading = true, cancelable = false))
                    .subscribe(BindAlipaySuccessConsumer, BindAlipayErrorConsumer, {
                        clearSendTime()
                        RequestHelper.handleResponse(WalletReq.getMyWallet())
                                .compose(RequestHelper.transformer())
                                .subscribe({
                                    EventBus2.post("refreshWalletWithRes", it)
                                    WithdrawActivity.start(this, it, stringOf(R.string.bind_alipay_success))
                                }, WalletRefreshErrorConsumer)
                        setResult(Activity.RESULT_OK)
                        finish()
                    })
            // Ties the subscription to this activity's lifecycle.
            RequestHelper.bindToLifecycle(single, this)
        } else if (registerType == 7) {
            val request = intent?.getSerializableExtra("name") as BindAlipayRequest
            request.verifyCode = code
            // Same shape as the bind branch. On completion it clears the send time, posts
            // refreshWallet and unbind_alipay, and opens BindAliPayActivity with the success
            // message.
            val single = RequestHelper.handleResponse(WalletReq.unbindAlipay(request))
                    .compose(RequestHelper.transformer(showLoading = true, cancelable = false))
                    .subscribe(UnbindAlipaySuccessConsumer, UnbindAlipayErrorConsumer, {
                        clearSendTime()
                        EventBus2.post("refreshWallet", true)
                        EventBus2.post("unbind_alipay", true)
                        BindAliPayActivity.start(this, message = stringOf(R.string.unbind_alipay_success))
                        setResult(Activity.RESULT_OK)
                        finish()
                    })
            RequestHelper.bindToLifecycle(single, this)
        } else if (registerType == 8) {
            // On completion "wechat" is removed from a copy of login_methods and the copy is
            // written back. If login_methods is null it stays null. WeChatUnbindEvent is only
            // posted when a user is stored.
            val single = UserReq.unBindWeChat(code)
                    .compose(RequestHelper.handleEmptyResponse())
                    .compose(RequestHelper.transformer(showLoading = true, cancelable = false))
                    .subscribe(UnbindWeChatSuccessConsumer, ServerErrorConsumer, {
                        AccountStore.user?.let {
                            it.login_methods = it.login_methods?.toMutableList()?.run {
                                remove("wechat")
                                toTypedArray()
                            }
                            AccountStore.user = it
                            EventBus.getDefault().post(WeChatUnbindEvent())
                        }
                        finish()
                    })
            RequestHelper.bindToLifecycle(single, this)
        } else if (registerType == 10) {
            // The code for the old number arrives in the "old_verification_code" extra. On success
            // the stored user takes the new number. Otherwise, if the response carries a user, the
            // existing-account screen opens with the whole response.
            val oldCode = intent.getStringExtra("old_verification_code")
            loginViewModel.changeMobile(countryCode, phoneNum, oldCode, code, {
                if (it.bindSuccess) {
                    clearSendTime()
                    AccountStore.user?.let { user ->
                        user.phone_number = phoneNum
                        user.country_code = countryCode
                        AccountStore.user = user
                    }
                    EventBus.getDefault().post(ChangePhoneSuccessEvent())
                    finish()
                } else {
                    it.user?.run {
                        CourseNavigator.navigateToExistAccountInfo(this@RegisterActivity, it)
                    }
                }

            })
        } else if (registerType == 11) {
            // The "value" extra becomes the App of the WeChat registration. A null or empty value
            // makes the next button do nothing.
            val app = intent?.getStringExtra("value")
            if (app.isNullOrEmpty()) return
            val requestApp = App(app!!)
            // The request bundles device and channel details, the mobile number, the literal "app"
            // and the entered code; success is handed to onLoginSuccess.
            val single = RequestHelper.handleResponse(LoginReq.registerWechat(WechatRegisterRequest(requestApp,
                    LogUtils.getVersionCode(MyApp.instance).toString(), LogUtils.getChannel(MyApp.instance),
                    LogUtils.getDeviceModel(), LogUtils.getOsVersion(), LogUtils.getDeviceBrand(),
                    Mobile(countryCode, phoneNum), "app", code)))
                    .compose(RequestHelper.transformer())
                    .subscribe({
                        onLoginSuccess(it)
                    }, RegisterWeChatErrorConsumer)
            RequestHelper.bindToLifecycle(single, this)
        } else {
            // Types with no reason here, such as 0, return without any request. The check passes
            // only when active is exactly true; false or null shows the error toast.
            val reason = when (registerType) {
                1 -> VerifyCodeReason.REGISTER
                2 -> VerifyCodeReason.SET_PWD
                3, 4 -> VerifyCodeReason.BIND_PHONE
                5 -> VerifyCodeReason.CHANGE_PHONE
                9 -> VerifyCodeReason.CHANGE_PHONE
                else -> return
            }
            loginViewModel.checkVerifyCode(countryCode, phoneNum, code, reason, {
                if (it.active == true) {
                    onPageFinished()
                } else {
                    ToastUtils.show(stringOf(R.string.verify_code_error))
                }
            })
        }
    }

    /**
     * Prefers the nested server message and falls back to the throwable's own message; nothing is
     * shown when both are null.
     */
    private object RegisterWeChatErrorConsumer : Consumer<Throwable> {
        override fun accept(t: Throwable) {
            handleError(t)
        }

        fun handleError(e: Throwable) {
            val message = (e as? ServerThrowable)?.error?.error?.message ?: e.message
            message?.run { ToastUtils.show(this) }
        }
    }

    /**
     * Empty on purpose of the call shape: the work after a successful bind lives in the completion
     * callback passed beside this consumer.
     */
    private object BindAlipaySuccessConsumer : Consumer<Void> {
        override fun accept(t: Void) {
            handleSuccess(t)
        }

        fun handleSuccess(v: Void?) {

        }
    }

    /**
     * Only ServerThrowable messages reach the user; any other error passes without a toast.
     */
    private object BindAlipayErrorConsumer : Consumer<Throwable> {
        override fun accept(t: Throwable) {
            handleError(t)
        }

        fun handleError(e: Throwable) {
            (e as? ServerThrowable)?.error?.error?.message?.run { ToastUtils.show(this) }
        }
    }

    /**
     * Errors from the wallet fetch after binding are swallowed.
     */
    private object WalletRefreshErrorConsumer : Consumer<Throwable> {
        override fun accept(t: Throwable) {
            handleError(t)
        }

        private fun handleError(e: Throwable) {
        }
    }

    private object UnbindAlipaySuccessConsumer : Consumer<Void> {
        override fun accept(t: Void) {
            handleSuccess(t)
        }

        fun handleSuccess(v: Void?) {

        }
    }

    private object UnbindAlipayErrorConsumer : Consumer<Throwable> {
        override fun accept(t: Throwable) {
            handleError(t)
        }

        fun handleError(e: Throwable) {
            (e as? ServerThrowable)?.error?.error?.message?.run { ToastUtils.show(this) }
        }
    }

    /**
     * Shows the server message for ServerThrowable and ignores every other error.
     */
    private object ServerErrorConsumer : Consumer<Throwable> {
        override fun accept(t: Throwable) {
            handleError(t)
        }

        fun handleError(e: Throwable) {
            if (e is ServerThrowable) {
                ToastUtils.show(e.error.error.message)
            }
        }
    }

    private object UnbindWeChatSuccessConsumer : Consumer<Void> {
        override fun accept(t: Void) {
            handleSuccess(t)
        }

        private fun handleSuccess(v: Void?) {
        }
    }

    /**
     * Runs after a passed code check. Type 9 hands the checked code to BindPhoneActivity as type 5
     * and closes. Types 3 and 4 bind, type 5 changes the number, and the rest (1, 2) go on to
     * SetPwdActivity with the code and type.
     */
    private fun onPageFinished() {
        val code = verify_code.code
        when (registerType) {
            9 -> {
                clearSendTime()
                BindPhoneActivity.start(this, 5, code)
                finish()
            }
            3, 4 -> bindMobile(code)
            5 -> changeMobile(code)
            else -> SetPwdActivity.start(this, countryCode, phoneNum, code, registerType)
        }

    }

    /**
     * On success it saves the number to preferences and AccountStore, posts BindPhoneEvent and
     * returns RESULT_OK. When the number belongs to another account and a user is returned, the
     * existing-account screen opens with 86, and onActivityResult's 86 branch repeats these
     * success steps.
     */
    private fun changeMobile(s: String) {
        loginViewModel.oldChangeMobile(countryCode, phoneNum, s, {
            if (it.bindSuccess) {
                LogUtils.putPreference(this, AppConfig.phoneNum, phoneNum)
                LogUtils.putPreference(this, AppConfig.countryCode, countryCode)
                AccountStore.user?.let { user ->
                    user.phone_number = phoneNum
                    user.country_code = countryCode
                    AccountStore.user = user
                }
                EventBus.getDefault().post(BindPhoneEvent(registerType))
                setResult(Activity.RESULT_OK)
                finish()
            } else {
                it.user?.run {
                    CourseNavigator.navigateToExistAccountInfo(this@RegisterActivity, it, 86)
                }
            }
        })
    }


    private fun bindMobile(s: String) {
        // On success the number is saved. For types 3, 4 and 5 the stored user is also updated,
        // ShareActivity runs when the isShare preference is set, and LoginSuccessEvent is posted.
        // On failure the existing-account screen opens with 85, with no check for a returned user,
        // and onActivityResult's 85 branch mirrors this success path.
        loginViewModel.bindMobile(countryCode, phoneNum, "", s, {
            if (it.bindSuccess) {
                LogUtils.putPreference(this, AppConfig.phoneNum, phoneNum)
                LogUtils.putPreference(this, AppConfig.countryCode, countryCode)
                when (registerType) {
                    3, 4, 5 -> {
                        AccountStore.user?.let { user ->
                            user.phone_number = phoneNum
                            user.country_code = countryCode
                            AccountStore.user = user
                            if (LogUtils.getPreference(this@RegisterActivity, AppConfig.isShare, false)) {
                                ShareActivity.shareAction(this)
                            }
                            EventBus.getDefault().post(LoginSuccessEvent())
                        }
                    }
                }

                EventBus.getDefault().post(BindPhoneEvent(registerType))
                setResult(Activity.RESULT_OK)
                finish()
            } else {
                CourseNavigator.navigateToExistAccountInfo(this@RegisterActivity, it, 85)
            }
        })
    }

    /**
     * The reason mapping here differs from the one in onNextStepClick for types 6, 7, 8 and 10.
     */
    private fun onGetVerifyCodeClick() {
        val reason = when (registerType) {
            2 -> VerifyCodeReason.SET_PWD
            3, 4, 10 -> VerifyCodeReason.BIND_PHONE
            5, 9 -> VerifyCodeReason.CHANGE_PHONE
            6 -> VerifyCodeReason.BIND_ALIPAY
            7 -> VerifyCodeReason.UNBIND_ALIPAY
            8 -> VerifyCodeReason.UNBIND_WEIXIN
            else -> VerifyCodeReason.REGISTER
        }
        loginViewModel.getVerifyCode(countryCode, phoneNum, reason, {
            ToastUtils.show(this, stringOf(R.string.verify_code_sent))
        })
        // The send time is saved and the 60-second countdown starts right after the request is
        // issued, before any response. The countdown therefore runs even if sending fails.
        saveSendTime()
        val m = Message.obtain()
        m.what = RequestCodes.COUNT_DOWN
        m.arg1 = 60
        handler.sendMessage(m)
    }

    /**
     * The send time lives in shared preferences under one key for every type. A countdown started
     * in one flow therefore carries into the next opening of this screen, whatever its type.
     */
    private fun saveSendTime() {
        val sp = getSharedPreferences(AppConfig.prefsName, Context.MODE_PRIVATE)
        val edit = sp.edit()
        edit.putLong(AppConfig.visitTime, System.currentTimeMillis())
        edit.apply()
    }

    /**
     * Writing 0 makes the next opening request a code immediately instead of resuming a countdown.
     */
    private fun clearSendTime() {
        val sp = getSharedPreferences(AppConfig.prefsName, Context.MODE_PRIVATE)
        val edit = sp.edit()
        edit.putLong(AppConfig.visitTime, 0L)
        edit.apply()
    }

    private fun getSendTime(): Long {
        val sp = getSharedPreferences(AppConfig.prefsName, Context.MODE_PRIVATE)
        return sp.getLong(AppConfig.visitTime, 0L)
    }

    companion object Starter {
        /**
         * Extras are only written when their values are non-null. CLEAR_TOP reuses an existing
         * instance in the task. Types 3, 4 and 5 use UPDATE_BIND_ACCOUNT_ACTIVITY_REQUEST_CODE and
         * all others use REGISTER_ACTIVITY_REQUEST_CODE; onActivityResult here handles both, so
         * RESULT_OK climbs back through a chain of these screens.
         */
        fun start(activity: Activity, code: String, phone: String, registerType: Int,
                  bindWalletRequest: BindAlipayRequest? = null, oldVerificationCode: String? = null,
                  value: String? = null) {
            val intent = Intent(activity, RegisterActivity::class.java)
                    .apply {
                        putExtra(Param.CODE, code)
                        putExtra(Param.PHONE, phone)
                        putExtra(Param.TYPE, registerType)
                        bindWalletRequest?.let {
                            putExtra("name", it)
                        }
                        oldVerificationCode?.let {
                            putExtra("old_verification_code", it)
                        }
                        value?.let {
                            putExtra("value", it)
                        }
                        flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    }
            when (registerType) {
                3, 4, 5 -> {
                    activity.startActivityForResult(intent, RequestCodes.UPDATE_BIND_ACCOUNT_ACTIVITY_REQUEST_CODE)
                }
                else -> {
                    activity.startActivityForResult(intent, RequestCodes.REGISTER_ACTIVITY_REQUEST_CODE)
                }
            }
            activity.overridePendingTransition(R.anim.activity_anim_right_to_current,
                    R.anim.activity_anim_current_to_left_half)
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops queued countdown ticks so the handler stops updating the button after the activity
        // is gone.
        handler.removeMessages(RequestCodes.COUNT_DOWN)
    }

    /**
     * Overridden so that every call to finish, including the back button's listener, plays the
     * reverse slide animation.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.activity_anim_left_half_to_current,
                R.anim.activity_anim_current_to_right)
    }


    /**
     * Only RESULT_OK is handled. 84 repeats the type 10 success steps, 85 the bindMobile success
     * steps and 86 the changeMobile success steps; the two Starter request codes just pass
     * RESULT_OK up and close.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                RequestCodes.REGISTER_ACTIVITY_REQUEST_CODE,
                RequestCodes.UPDATE_BIND_ACCOUNT_ACTIVITY_REQUEST_CODE -> {
                    setResult(Activity.RESULT_OK)
                    finish()
                }
                84 -> {
                    clearSendTime()
                    AccountStore.user?.let {
                        it.phone_number = phoneNum
                        it.country_code = countryCode
                        AccountStore.user = it
                    }
                    EventBus.getDefault().post(ChangePhoneSuccessEvent())
                    finish()
                }
                85 -> {
                    LogUtils.putPreference(this, AppConfig.phoneNum, phoneNum)
                    LogUtils.putPreference(this, AppConfig.countryCode, countryCode)
                    when (registerType) {
                        3, 4, 5 -> {
                            AccountStore.user?.let { user ->
                                user.phone_number = phoneNum
                                user.country_code = countryCode
                                AccountStore.user = user
                                if (LogUtils.getPreference(this@RegisterActivity, AppConfig.isShare, false)) {
                                    ShareActivity.shareAction(this)
                                }
                                EventBus.getDefault().post(LoginSuccessEvent())
                            }
                        }
                    }
                    EventBus.getDefault().post(BindPhoneEvent(registerType))
                    setResult(Activity.RESULT_OK)
                    finish()
                }
                86 -> {
                    LogUtils.putPreference(this, AppConfig.phoneNum, phoneNum)
                    LogUtils.putPreference(this, AppConfig.countryCode, countryCode)
                    AccountStore.user?.let {
                        it.phone_number = phoneNum
                        it.country_code = countryCode
                        AccountStore.user = it
                    }
                    EventBus.getDefault().post(BindPhoneEvent(registerType))
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            }
        }
    }
}
