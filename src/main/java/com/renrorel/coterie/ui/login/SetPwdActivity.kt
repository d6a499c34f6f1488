/*
 * Reads the verified country code, phone, code and flow type from the intent, then checks that the
 * typed password has at least six characters. Type 1 continues to ImprovePersonalInfoActivity when
 * WeChat is absent, and otherwise to BindWXActivity for a result. Any other type changes the
 * password and then signs in with it. An OK result from the next screen is passed up to this
 * screen's caller, and this screen closes.
 */
package com.renrorel.coterie.ui.login

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import androidx.lifecycle.ViewModelProvider
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.onLoginSuccess
import com.renrorel.coterie.network.viewmodel.LoginViewModel
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.utils.AppInstallChecker
import com.renrorel.coterie.utils.IntentKeys
import com.renrorel.coterie.utils.Param
import com.renrorel.coterie.utils.RequestCodes
import com.renrorel.coterie.utils.ToastUtils

/**
 * The password step after the phone was verified: a new user (type 1) goes on to BindWXActivity,
 * which registers with phone, code and password (without WeChat, to ImprovePersonalInfoActivity,
 * which registers with a nickname and an avatar); an account with no password (type 2) sets it and
 * signs in.
 */
class SetPwdActivity : AppBaseActivity() {

    /**
     * Created on first use and scoped to this activity.
     */
    private val loginViewModel by lazy { ViewModelProvider(this).get(LoginViewModel::class.java) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_set_pwd)
        val countryCode = intent.getStringExtra(Param.COUNTRY_CODE).orEmpty()
        val phone = intent.getStringExtra(Param.PHONE).orEmpty()
        val code = intent.getStringExtra(Param.VERIFY_CODE).orEmpty()
        // A missing type defaults to 1, the new-user branch.
        val type = intent.getIntExtra(Param.TYPE, 1)
        findViewById<android.view.View>(R.id.back).setOnClickListener { finish() }
        findViewById<android.view.View>(R.id.next_button).setOnClickListener {
            val pwd = findViewById<EditText>(R.id.pwd).text.toString()
            // Example: "12345" (5 characters) shows the too-short toast and stops, while "123456"
            // goes on.
            if (pwd.length < 6) {
                ToastUtils.show(this, getString(R.string.pwd_too_short))
                return@setOnClickListener
            }
            if (type == 1 && !AppInstallChecker.isWeChatInstalled()) {
                // no WeChat on the device: the account is made with a nickname and an avatar
                ImprovePersonalInfoActivity.start(this, countryCode, phone, code, pwd)
            } else if (type == 1) {
                startActivityForResult(Intent(this, BindWXActivity::class.java)
                    .putExtra(IntentKeys.Keys.countryCodeKey, countryCode)
                    .putExtra(IntentKeys.Keys.phoneNumKey, phone)
                    .putExtra(IntentKeys.Keys.verifyCodeKey, code)
                    .putExtra(IntentKeys.Keys.pwdKey, pwd), RequestCodes.loginFlow)
            } else {
                // Sign-in runs only from the change-password callback, so it uses the password
                // just set, and its result goes to onLoginSuccess.
                loginViewModel.changePassword(countryCode, phone, code, pwd) {
                    loginViewModel.loginWithPassword(countryCode, phone, pwd, success = { onLoginSuccess(it) })
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any request code counts here. A cancelled result leaves this screen open, so the
        // password can be tried again.
        if (resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    companion object {
        /**
         * Launches for a result under REGISTER_ACTIVITY_REQUEST_CODE; the type picks the branch in
         * the next-button handler.
         */
        fun start(activity: Activity, countryCode: String, phoneNum: String, code: String, type: Int) {
            activity.startActivityForResult(Intent(activity, SetPwdActivity::class.java)
                .putExtra(Param.COUNTRY_CODE, countryCode)
                .putExtra(Param.PHONE, phoneNum)
                .putExtra(Param.VERIFY_CODE, code)
                .putExtra(Param.TYPE, type), RequestCodes.REGISTER_ACTIVITY_REQUEST_CODE)
        }
    }
}
