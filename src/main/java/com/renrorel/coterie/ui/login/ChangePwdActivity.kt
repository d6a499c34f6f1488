/*
 * Screen that sets a new password for a phone number, using a verification code passed in by the
 * caller. start() puts the country code, phone and code into extras and launches it for a result
 * under RequestCodes.CHANGE_PWD, and onCreate reads them back. The next button is enabled at six
 * or more typed characters. Tapping it sends all four values to LoginViewModel.changePassword,
 * whose lambda sets RESULT_OK and closes the screen.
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
import com.renrorel.coterie.extension.colorOf as getCompatColor
import com.renrorel.coterie.network.viewmodel.LoginViewModel
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.utils.Param
import com.renrorel.coterie.utils.RequestCodes
import com.renrorel.coterie.R

class ChangePwdActivity : AppBaseActivity() {

    companion object {
        /**
         * Launched for a result so the caller can see RESULT_OK. The slide-in set here is reversed
         * by the transition in finish().
         */
        fun start(activity: Activity, countryCode: String, phoneNum: String, vfCode: String) {
            val intent = Intent(activity, ChangePwdActivity::class.java)
            intent.putExtra(Param.COUNTRY_CODE, countryCode)
            intent.putExtra(Param.PHONE, phoneNum)
            intent.putExtra(Param.VERIFY_CODE, vfCode)
            activity.startActivityForResult(intent, RequestCodes.CHANGE_PWD)
            activity.overridePendingTransition(
                R.anim.activity_anim_right_to_current,
                R.anim.activity_anim_current_to_left_half
            )
        }
    }

    private val enabledBackgroundRes = R.drawable.default_round_corner_bg_red
    private val disabledBackgroundRes = R.drawable.default_round_corner_bg_f4f4f4
    private val enabledTextColor = MyApp.instance.getCompatColor(R.color.color_FFFFFF)
    /**
     * Set in onCreate from this activity, unlike enabledTextColor, which comes from the
     * application instance. It is 0 until then.
     */
    private var assistTextColor: Int = 0

    private val loginViewModel by lazy {
        ViewModelProvider(this).get(LoginViewModel::class.java)
    }
    private lateinit var vfCode: String
    private lateinit var phoneNum: String
    private lateinit var countryCode: String

    /**
     * The password text is sent as typed, with no trimming. The screen closes with RESULT_OK
     * through the lambda, which calls onResetDone.
     */
    private fun nextStep() {
        loginViewModel.changePassword(
            countryCode,
            phoneNum,
            vfCode,
            findViewById<AppCompatEditText>(R.id.pwd).text.toString()
        ) {
            onResetDone()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_pwd)
        assistTextColor = this.getCompatColor(R.color.colorAssistText)

        // The !! means a launch that lacks these extras crashes here with a NullPointerException,
        // so start() is the expected entry point.
        countryCode = intent.getStringExtra(Param.COUNTRY_CODE)!!
        phoneNum = intent.getStringExtra(Param.PHONE)!!
        vfCode = intent.getStringExtra(Param.VERIFY_CODE)!!

        findViewById<AppCompatImageView>(R.id.back).setOnClickListener {
            finish()
        }
        findViewById<AppCompatTextView>(R.id.next_button).setOnClickListener {
            nextStep()
        }

        // Only afterTextChanged does work. For example, '12345' keeps the button off and '123456'
        // turns it on. The state before the first edit comes from the layout.
        findViewById<AppCompatEditText>(R.id.pwd).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (s == null) return
                if (s.length >= 6) {
                    updateNextButton(true)
                } else {
                    updateNextButton(false)
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })
    }

    /**
     * Restyles only when the enabled state flips, so keystrokes that stay on the same side of the
     * six-character threshold change nothing.
     */
    private fun updateNextButton(enabled: Boolean) {
        if (findViewById<AppCompatTextView>(R.id.next_button).isEnabled != enabled) {
            findViewById<AppCompatTextView>(R.id.next_button).isEnabled = enabled
            findViewById<AppCompatTextView>(R.id.next_button).setBackgroundResource(if(enabled) enabledBackgroundRes else disabledBackgroundRes)
            findViewById<AppCompatTextView>(R.id.next_button).setTextColor(if(enabled) enabledTextColor else assistTextColor)
        }
    }

    private fun onResetDone() {
        setResult(Activity.RESULT_OK)
        finish()
    }

    /**
     * When a screen started from here with CHANGE_PWD returns RESULT_OK, that result is passed up
     * and this screen closes as well.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == RequestCodes.CHANGE_PWD) {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    /**
     * The back arrow, onResetDone and a forwarded result all exit through here, so each plays the
     * reverse of start()'s slide.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(
            R.anim.activity_anim_left_half_to_current,
            R.anim.activity_anim_current_to_right
        )
    }
}
