/*
 * Reads the register type and the old code from the intent, and checks the entered number with
 * LoginViewModel.validatePhone. The answer decides which RegisterActivity call follows. The
 * country code starts at 86 and is replaced by ChooseCountryCodeActivity's result. Any other OK
 * result finishes this screen with OK, so its caller learns the number was bound.
 */
package com.renrorel.coterie.ui.login

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import androidx.lifecycle.ViewModelProvider
import com.renrorel.coterie.R
import com.renrorel.coterie.network.viewmodel.LoginViewModel
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.utils.IntentKeys
import com.renrorel.coterie.utils.RequestCodes
import com.renrorel.coterie.utils.ToastUtils

/**
 * Takes the phone number to bind (type 4) or the new number after the old one was verified
 * (type 5, with the old number's code); RegisterActivity then verifies it by code. Only an unused
 * number goes on.
 */
class BindPhoneActivity : AppBaseActivity() {

    private val loginViewModel by lazy { ViewModelProvider(this).get(LoginViewModel::class.java) }
    /**
     * Kept as bare digits. The "+" is added only where the code is shown.
     */
    private var countryCode = "86"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bind_phone)
        // A missing extra counts as 4, the same default that start uses.
        val type = intent.getIntExtra(TYPE, 4)
        val oldCode = intent.getStringExtra(OLD_CODE)
        val codeView = findViewById<android.widget.TextView>(R.id.country_code)
        codeView.text = "+$countryCode"
        codeView.setOnClickListener { ChooseCountryCodeActivity.start(this, RequestCodes.ChooseCountryCode) }
        findViewById<android.view.View>(R.id.back).setOnClickListener { finish() }
        findViewById<android.view.View>(R.id.next_button).setOnClickListener {
            val phone = findViewById<EditText>(R.id.phone_num).text.toString().trim()
            // Only an empty number is caught here. Checking the format is left to the "invalid"
            // answer.
            if (phone.isEmpty()) {
                ToastUtils.show(this, getString(R.string.invalide_phone_num))
                return@setOnClickListener
            }
            loginViewModel.validatePhone(countryCode, phone) {
                when (it.value) {
                    "unused", "no_password_set" -> if (type == 5 && oldCode != null) {
                        RegisterActivity.start(this, countryCode, phone, 10, oldVerificationCode = oldCode)
                    } else {
                        RegisterActivity.start(this, countryCode, phone, type)
                    }
                    "invalid" -> ToastUtils.show(this, getString(R.string.invalide_phone_num))
                    else -> ToastUtils.show(this, getString(R.string.phone_already_bound))
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled result changes nothing: the country code stays and the screen stays open.
        if (resultCode != Activity.RESULT_OK) return
        if (requestCode == RequestCodes.ChooseCountryCode) {
            // If no code comes back, the current one is kept.
            countryCode = data?.getStringExtra(IntentKeys.countryCode) ?: countryCode
            findViewById<android.widget.TextView>(R.id.country_code).text = "+$countryCode"
        } else {
            // The request code is not checked here, so an OK result from any request other than
            // the country choice closes this screen.
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    companion object {
        private const val TYPE = "type"
        private const val OLD_CODE = "old_verification_code"

        fun start(activity: Activity, type: Int = 4, oldVerificationCode: String? = null) {
            // A null old code is stored as a null extra, and getStringExtra reads it back as null.
            activity.startActivityForResult(Intent(activity, BindPhoneActivity::class.java)
                .putExtra(TYPE, type)
                .putExtra(OLD_CODE, oldVerificationCode), RequestCodes.UPDATE_BIND_ACCOUNT_ACTIVITY_REQUEST_CODE)
        }
    }
}
