/*
 * Handles the reset-password verification step: it shows the phone number passed to start,
 * requests an SMS verification code through LoginViewModel, and runs a countdown on the get-code
 * button by sending messages to a Handler. The time of the last request is saved in shared
 * preferences, so reopening the screen within 60 seconds resumes the countdown instead of
 * requesting a new code. A completed code enables the next button. A code the check marks active
 * opens ChangePwdActivity, and when that returns RESULT_OK this screen passes RESULT_OK back to
 * its caller and closes.
 */
package com.renrorel.coterie.ui.login

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import androidx.lifecycle.ViewModelProvider
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.colorOf as getColorCompat
import com.renrorel.coterie.extension.stringOf as getStringCompat
import com.renrorel.coterie.network.viewmodel.LoginViewModel
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.utils.AppConfig
import com.renrorel.coterie.utils.Param
import com.renrorel.coterie.utils.RequestCodes
import com.renrorel.coterie.utils.ToastUtils
import kotlinx.android.synthetic.main.activity_find_pwd.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class FindPwdActivity : AppBaseActivity() {

    companion object {
        /**
         * Starts the screen for a result under RequestCodes.FIND_PWD, so the caller hears through
         * onActivityResult when the password was changed; finish plays the reverse slide
         * animation.
         */
        fun start(activity: Activity, countryCode: String, phoneNUm: String) {
            val intent =
                Intent(activity, FindPwdActivity::class.java).apply {
                    putExtra(Param.COUNTRY_CODE, countryCode)
                    putExtra(Param.PHONE, phoneNUm)
                }
            activity.startActivityForResult(intent, RequestCodes.FIND_PWD)
            activity.overridePendingTransition(R.anim.activity_anim_right_to_current,R.anim.activity_anim_current_to_left_half)
        }
    }

    /**
     * Created on first use, after onCreate has run, so the activity is ready to act as the
     * ViewModel store owner.
     */
    private val loginViewModel: LoginViewModel by lazy {
        ViewModelProvider(this).get(LoginViewModel::class.java)
    }

    private lateinit var countryCode: String

    private lateinit var phoneNum: String

    private val enabledButtonBg = R.drawable.default_round_corner_bg_red

    private val disabledButtonBg = R.drawable.default_round_corner_bg_f4f4f4

    /**
     * Resolved from the application instance when the activity is constructed, while the disabled
     * colour is resolved later in onCreate.
     */
    private val enabledTextColor = MyApp.instance.getColorCompat(R.color.color_FFFFFF)

    /**
     * Stays 0 until onCreate sets it; setNextButtonEnabled is only reached from listeners that are
     * attached after that assignment.
     */
    private var disabledTextColor = 0

    private lateinit var handler: Handler

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_find_pwd)
        countryCode = intent.getStringExtra(Param.COUNTRY_CODE)
        phoneNum = intent.getStringExtra(Param.PHONE)
        phone_num.text = ("+$countryCode $phoneNum")

        disabledTextColor = getColorCompat(R.color.colorAssistText)

        back.setOnClickListener {
            finish()
        }

        get_verify_code.setOnClickListener {
            onGetVerifyCodeClick()
        }

        next_button.setOnClickListener {
            nextStep()
        }

        // Code completion switches the next button on or off; the tips callback changes visibility
        // only when the state actually differs.
        vf_code.setCodeListener(object : InputIdentifyCodeView.Companion.CodeChangeListener {
            override fun onInputComplete(complete: Boolean) {
                setNextButtonEnabled(complete)
            }

            override fun onTipsChange(show: Boolean) {
                if (show) {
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

        // Must exist before the countdown block below sends it messages, and before any click can
        // call onGetVerifyCodeClick.
        handler = CountDownHandler(get_verify_code)

        // Resume the 60 second countdown if a code was sent recently, otherwise request a new one
        val sendTime = loadSendTime()
        if (sendTime != 0L) {
            // For example, a code sent 20 s ago gives 60 - 20 = 40, so the countdown resumes at
            // 40; one sent 75 s ago gives -15.
            val seconds = 60 - ((System.currentTimeMillis() - sendTime) / 1000).toInt()
            // Values outside 1..59, including 60 when no full second has passed, fall through to
            // requesting a fresh code.
            if (seconds in 1..59) {
                val msg = Message.obtain()
                msg.what = RequestCodes.MSG_COUNT_DOWN
                msg.arg1 = seconds
                handler.sendMessage(msg)
            } else {
                // Posted to the view's queue so the request runs after onCreate has finished.
                get_verify_code.post {
                    onGetVerifyCodeClick()
                }
            }
        }

        // Request a verification code automatically shortly after the page opens, if none was sent before
        if (sendTime == 0L) GlobalScope.launch(Dispatchers.Main) {
            // performClick goes through the same listener as a real tap, so this ends in
            // onGetVerifyCodeClick.
            delay(300)
            get_verify_code.performClick()
        }
    }

    /**
     * Checking the current state first means repeated callbacks with the same value do not reapply
     * the background and text colour.
     */
    private fun setNextButtonEnabled(enabled: Boolean) {
        if (next_button.isEnabled != enabled) {
            next_button.isEnabled = enabled
            next_button.setBackgroundResource(
                if (enabled) enabledButtonBg else disabledButtonBg
            )
            next_button.setTextColor(
                if (enabled) enabledTextColor else disabledTextColor
            )
        }
    }

    private fun nextStep() {
        val verifyCode = vf_code.code
        // Only response.active == true moves on to ChangePwdActivity; any other value shows an
        // error toast and keeps the user on this screen.
        loginViewModel.checkVerifyCode(countryCode, phoneNum, verifyCode, VerifyCodeReason.RESET_PWD, { response ->
            if (response.active == true) {
                onPageFinished()
            } else {
                ToastUtils.show(this@FindPwdActivity, getStringCompat(R.string.verify_code_error))
            }
        })
    }

    private fun onPageFinished() {
        // Reads the code again from the view rather than reusing the value that was checked.
        val verifyCode = vf_code.code
        ChangePwdActivity.start(this, countryCode, phoneNum, verifyCode)
    }

    private fun onGetVerifyCodeClick() {
        // The toast is shown only inside the callback; the send time is saved and the 60 s
        // countdown starts straight away, without waiting for that callback.
        loginViewModel.getVerifyCode(countryCode, phoneNum, VerifyCodeReason.RESET_PWD, {
            ToastUtils.show(this@FindPwdActivity, getStringCompat(R.string.verify_code_sent))
        })
        saveSendTime()
        val msg = Message.obtain()
        msg.what = RequestCodes.MSG_COUNT_DOWN
        msg.arg1 = 60
        handler.sendMessage(msg)
    }

    /**
     * Stores the time under one shared preferences key, so every instance of this screen sees the
     * same last-send time.
     */
    private fun saveSendTime() {
        val preferences = getSharedPreferences(AppConfig.prefsName, Context.MODE_PRIVATE)
        @SuppressLint("CommitPrefEdits")
        val edit = preferences.edit()
        edit.putLong(AppConfig.pushTime, System.currentTimeMillis())
        edit.apply()
    }

    private fun loadSendTime(): Long {
        val sp = getSharedPreferences(AppConfig.prefsName, Context.MODE_PRIVATE)
        // 0 means no code has been recorded as sent, which onCreate treats as a reason to request
        // one automatically.
        return sp.getLong(AppConfig.pushTime, 0)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops queued countdown steps so none are handled after the activity is destroyed.
        handler.removeMessages(RequestCodes.MSG_COUNT_DOWN)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful change-password result closes this screen, and it passes RESULT_OK on
        // to whoever started it.
        if (resultCode == Activity.RESULT_OK && requestCode == RequestCodes.CHANGE_PWD) {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    /**
     * Overriding finish gives the back view and the onActivityResult path the same reverse slide
     * animation.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.activity_anim_left_half_to_current,R.anim.activity_anim_current_to_right)
    }

}
