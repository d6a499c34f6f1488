/*
 * Shows an optional message and pre-fills the account and real name when started with an existing
 * request. On next, it checks both fields and the signed-in user, then starts RegisterActivity
 * with type 6 and the new request. An OK result from that flow closes this screen with OK.
 */
package com.renrorel.coterie.ui.me

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import com.renrorel.coterie.R
import com.renrorel.coterie.api.request.BindAlipayRequest
import com.renrorel.coterie.store.AccountStore
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.ui.login.RegisterActivity
import com.renrorel.coterie.utils.ToastUtils

/**
 * Takes the Alipay account and real name that withdrawals go to. The binding itself is done by
 * RegisterActivity (type 6) once the phone's verification code is entered.
 */
class BindAliPayActivity : AppBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bind_alipay)
        // The message extra is optional; when start gets none, no toast shows.
        intent.getStringExtra(MESSAGE)?.let { ToastUtils.show(this, it) }
        val account = findViewById<EditText>(R.id.alipayAccount)
        val name = findViewById<EditText>(R.id.realName)
        (intent.getSerializableExtra(REQUEST) as? BindAlipayRequest)?.let {
            account.setText(it.alipayAccount)
            name.setText(it.realName)
        }
        findViewById<android.view.View>(R.id.back).setOnClickListener { finish() }
        findViewById<android.view.View>(R.id.next_button).setOnClickListener {
            val user = AccountStore.user
            val accountText = account.text.toString().trim()
            val nameText = name.text.toString().trim()
            // The trimmed input is checked, so fields holding only spaces count as empty. With no
            // signed-in user, the same toast shows.
            if (accountText.isEmpty() || nameText.isEmpty() || user == null) {
                ToastUtils.show(this, getString(R.string.alipay_info_required))
                return@setOnClickListener
            }
            // The country code falls back to "86" and the phone to an empty string when the stored
            // user has none.
            RegisterActivity.start(this, user.country_code ?: "86", user.phone_number ?: "", 6,
                bindWalletRequest = BindAlipayRequest(accountText, nameText))
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    companion object {
        private const val MESSAGE = "message"
        private const val REQUEST = "request"

        /**
         * Plain launch with no request extra, so both fields start empty.
         */
        fun start(activity: Activity, message: String? = null) {
            activity.startActivity(Intent(activity, BindAliPayActivity::class.java).putExtra(MESSAGE, message))
        }
    }

    /** Opens the screen to change the account, filled in with the current one. */
    object AliPayNavigator {
        /**
         * Opens the same screen with the current binding as a Serializable extra, which onCreate
         * reads back to fill the fields.
         */
        fun start(activity: Activity, request: BindAlipayRequest) {
            activity.startActivity(Intent(activity, BindAliPayActivity::class.java).putExtra(REQUEST, request))
        }
    }
}
