/*
 * Shows a password login screen for a phone number handed in by the caller, and enables the login
 * button only once the password has six or more characters. start() puts the country code and
 * phone into the intent and launches this screen for a result. onCreate reads them back into
 * countryCode and phoneNum, which the forgot-password and login clicks both reuse. A successful
 * login goes to onLoginSuccess. When a screen started from here returns RESULT_OK, this screen
 * either reports RESULT_OK and closes, or shows a toast, depending on the request code.
 */
package com.renrorel.coterie.ui.login

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.ViewModelProvider
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.extension.colorOf as getColorRes
import com.renrorel.coterie.extension.stringOf as getStringRes
import com.renrorel.coterie.extension.onLoginSuccess
import com.renrorel.coterie.network.viewmodel.AccountViewModel
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.utils.IntentKeys
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.utils.RequestCodes
import com.renrorel.coterie.utils.ToastUtils

class LoginWithPwdActivity : AppBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_with_pwd)

        findViewById<AppCompatTextView>(ViewIds.id.forget_pwd).setOnClickListener { onForgetPwdClick() }
        findViewById<AppCompatTextView>(ViewIds.id.login_button).setOnClickListener { onLoginClick() }
        findViewById<AppCompatImageView>(ViewIds.id.back).setOnClickListener { finish() }

        // Focusing the password field and opening the keyboard lets the user type at once, since
        // the phone number is already known.
        findViewById<AppCompatEditText>(ViewIds.id.pwd).requestFocus()
        LogUtils.showKeyboard(findViewById<AppCompatEditText>(ViewIds.id.pwd))
        // Missing extras become empty strings, so both lateinit fields are set before any click
        // can read them; code "44" and phone "7700" display as "+44 7700".
        countryCode = intent.getStringExtra(IntentKeys.getCodeKey) ?: ""
        phoneNum = intent.getStringExtra(IntentKeys.getPhoneKey) ?: ""
        findViewById<AppCompatTextView>(ViewIds.id.phone_num).text = "+$countryCode $phoneNum"

        // Read once the activity exists; whiteColor, by contrast, comes from the application
        // instance when the field is initialised.
        assistTextColor = resources.getColor(R.color.colorAssistText)
        findViewById<AppCompatEditText>(ViewIds.id.pwd).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                if (s == null) {
                    return
                }

                // Five characters leave the button gray and disabled; the sixth turns it red with
                // white text and enables it.
                if (s.isNotEmpty() && s.length >= 6) {
                    findViewById<AppCompatTextView>(ViewIds.id.login_button).setBackgroundResource(redBgResId)
                    findViewById<AppCompatTextView>(ViewIds.id.login_button).setTextColor(whiteColor)
                    findViewById<AppCompatTextView>(ViewIds.id.login_button).isEnabled = true
                } else {
                    findViewById<AppCompatTextView>(ViewIds.id.login_button).setBackgroundResource(grayBgResId)
                    findViewById<AppCompatTextView>(ViewIds.id.login_button).setTextColor(assistTextColor)
                    findViewById<AppCompatTextView>(ViewIds.id.login_button).isEnabled = false
                }
            }
        })
        // The watcher fires only on later edits, so the button starts disabled until a password of
        // six or more characters is typed.
        findViewById<AppCompatTextView>(ViewIds.id.login_button).isEnabled = false
    }

    /**
     * Created on the first login click and scoped to this activity through ViewModelProvider.
     */
    private val loginViewModel: AccountViewModel by lazy {
        ViewModelProvider(this).get(AccountViewModel::class.java)
    }

    // 忘记密码点击事件
    private fun onForgetPwdClick() {
        // Passes on the same code and phone this screen was opened with.
        FindPwdActivity.start(this, countryCode, phoneNum)
    }

    // 登录点击事件
    private fun onLoginClick() {
        // The password is read as typed at click time, with no trimming; only a success callback
        // is given, and its result goes to onLoginSuccess.
        loginViewModel
            .loginWithPassword(
                countryCode,
                phoneNum,
                findViewById<AppCompatEditText>(ViewIds.id.pwd).text.toString(),
                success = {
                    onLoginSuccess(it)
                }
            )
    }

    /**
     * Assigned in onCreate; reading them earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var countryCode: String
    private lateinit var phoneNum: String
    private val redBgResId = R.drawable.default_round_corner_bg_red
    private val grayBgResId = R.drawable.default_round_corner_bg_f4f4f4
    private val whiteColor = MyApp.instance.getColorRes(R.color.color_FFFFFF)
    /**
     * Stays 0 until onCreate resolves colorAssistText.
     */
    private var assistTextColor = 0

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results other than RESULT_OK are ignored.
        if (resultCode == RESULT_OK) {
            // Propagates success to the caller, which started this screen with the same request
            // code.
            if (requestCode == RequestCodes.getLoginWithPwdRequestCode()) {
                setResult(RESULT_OK)
                finish()
            } else if (requestCode == RequestCodes.getModifyPwdRequestCode()) {
                ToastUtils.show(this, getStringRes(R.string.modify_pwd_success))
            }
        }
    }

    /**
     * Overriding finish means every close, whether from the back icon or after a forwarded result,
     * plays the slide-out animation.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(
            R.anim.activity_anim_left_half_to_current,
            R.anim.activity_anim_current_to_right
        )
    }

    companion object {
        fun start(activity: Activity, code: String, phone: String) {
            val intent = Intent(activity, LoginWithPwdActivity::class.java)
            intent.putExtra(IntentKeys.getCodeKey, code)
            intent.putExtra(IntentKeys.getPhoneKey, phone)
            // If an instance of this screen is already in the task, the activities above it are
            // cleared rather than stacking a second copy.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            activity.startActivityForResult(intent, RequestCodes.getLoginWithPwdRequestCode())
            activity.overridePendingTransition(
                R.anim.activity_anim_right_to_current,
                R.anim.activity_anim_current_to_left_half
            )
        }
    }
}
