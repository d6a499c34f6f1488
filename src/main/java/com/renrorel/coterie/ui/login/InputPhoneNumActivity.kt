/*
 * Lets the user enter a calling code and a phone number, keeps the next button in step with length
 * rules, and routes to registration, password login or WeChat binding according to a server check
 * of the number. Two text watchers keep the shared countryCode field and the button state current
 * as either field changes, and the country picker result feeds the same path. The next button
 * calls checkPhoneNum. It validates the number and then calls LoginRequests.validatePhone when the
 * "value" extra is 1, or LoginViewModel.validatePhone otherwise. A LoginSuccessEvent or an OK
 * result from a child screen finishes this screen with RESULT_OK, so success passes back to
 * whoever started it.
 */
package com.renrorel.coterie.ui.login

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import androidx.lifecycle.ViewModelProvider
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.common.event.Register
import com.renrorel.coterie.extension.colorOf as getResColor
import com.renrorel.coterie.extension.stringOf as getResString
import com.renrorel.coterie.extension.notDoubleClick
import com.renrorel.coterie.network.addTo
import com.renrorel.coterie.network.applySchedulers
import com.renrorel.coterie.network.req.LoginRequests as LoginReq
import com.renrorel.coterie.network.responseTransformer
import com.renrorel.coterie.network.viewmodel.LoginViewModel
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.ui.browser.BrowserActivity
import com.renrorel.coterie.utils.AppConfig
import com.renrorel.coterie.utils.AppEnvironment
import com.renrorel.coterie.utils.IntentKeys
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.utils.RequestCodes
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.widget.dialog.AskDialog
import kotlinx.android.synthetic.main.activity_input_phone_num.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.io.Serializable
import java.util.regex.Pattern

class InputPhoneNumActivity : AppBaseActivity() {


    /**
     * Created on first use and scoped to this activity; only validatePhone uses it.
     */
    private val loginViewModel by lazy {
        ViewModelProvider(this).get(LoginViewModel::class.java)
    }

    /**
     * Parallel arrays from resources, filled in onCreate: the code at index i belongs to the
     * country name at index i. A code whose index has no name is treated as unknown.
     */
    private lateinit var countryNames: Array<String>
    private lateinit var countryCodes: Array<String>

    /**
     * Text colour of the button while disabled, read once in onCreate.
     */
    private var assistTextColor = 0

    /**
     * Kept as fields so onPhoneTextChanged can detach phoneListener and reattach it while it
     * truncates the text.
     */
    private lateinit var phoneListener: TextWatcher
    private lateinit var countryListener: TextWatcher


    /**
     * Drawables chosen by setNextButtonEnabled for the enabled and disabled states.
     */
    private val enabledBackground = R.drawable.default_round_corner_bg_red
    private val disabledBackground = R.drawable.default_round_corner_bg_f4f4f4

    /**
     * Calling code without a plus sign. "86" selects the China rules, and an empty value marks an
     * unknown code, which checkPhoneNum refuses.
     */
    private var countryCode = ""
    /**
     * Used with matches(), so the whole input must be "1" followed by exactly ten digits, eleven
     * characters in all; it is checked only for code 86.
     */
    private val phonePattern: Pattern = Pattern.compile("1\\d{10}")

    private val enabledColor by lazy {
        getResColor(R.color.color_FFFFFF)
    }

    /**
     * Launch mode from the "value" extra, 2 when the extra is absent; null only if there is no
     * intent.
     */
    private val from by lazy {
        intent?.getIntExtra("value", 2)
    }

    /**
     * Null when the "account" extra is missing or is not a FromWechat.
     */
    private val fromWechat by lazy {
        intent?.getSerializableExtra("account") as? FromWechat
    }

    /**
     * False when no FromWechat was passed, so the plain phone paths are taken.
     */
    private val wechatRegistered by lazy {
        fromWechat?.registered ?: false
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both watchers are attached before any saved number is restored, so restoring the text
        // also runs the length rules.
        setContentView(R.layout.activity_input_phone_num)
        back.setOnClickListener {
            finish()
        }
        country.setOnClickListener {
            ChooseCountryCodeActivity.start(this, RequestCodes.ChooseCountryCode)
        }


        next_step_button.notDoubleClick(1000).subscribe {
            checkPhoneNum()
        }.addTo(this)

        assistTextColor = getResColor(R.color.colorAssistText)
        countryNames = baseContext.resources.getStringArray(R.array.country)
        countryCodes = baseContext.resources.getStringArray(R.array.country_code)
        // Empty input falls back to China (86) with a blank label. A listed code shows its country
        // name. Any other code clears countryCode and disables the button.
        countryListener = object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (s == null) return
                val code = s.toString()
                if (code.isEmpty()) {
                    country.text = ""
                    this@InputPhoneNumActivity.countryCode = "86"
                    // Re-run the length rules, because the allowed length depends on the code just
                    // chosen.
                    onPhoneTextChanged(phone_num.text.toString())
                } else if (countryCodes.contains(code)) {
                    // contains() already passed, so index is not negative; the range check only
                    // catches a names array shorter than the codes array.
                    val index = countryCodes.indexOf(code)
                    this@InputPhoneNumActivity.countryCode = countryCodes[index]
                    if (index < 0 || countryNames.size <= index) {
                        country.text = getResString(R.string.unknown_phone_country_code)
                        this@InputPhoneNumActivity.countryCode = ""
                        setNextButtonEnabled(false)
                    } else {
                        showCountryName(countryNames[index])
                        onPhoneTextChanged(phone_num.getText().toString())
                    }
                } else {
                    country.text = getResString(R.string.unknown_phone_country_code)
                    this@InputPhoneNumActivity.countryCode = ""
                    setNextButtonEnabled(false)
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        }
        country_code.addTextChangedListener(countryListener)

        phoneListener = object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (s == null) return
                onPhoneTextChanged(s.toString())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        }
        phone_num.addTextChangedListener(phoneListener)

        // Clearing the field fires phoneListener with empty text, which disables the button
        // through setNextButtonEnabled. The next line also forces isEnabled off without changing
        // its look.
        phone_num.setText("")
        next_step_button.isEnabled = false


        // Restores the number and code that goToRegister or goToLoginWithPwd saved; the code
        // defaults to "86".
        val lastPhoneNum = LogUtils.getPreference(
            this,
            AppConfig.phoneNum,
            ""
        )
        countryCode = LogUtils.getPreference(
            this,
            AppConfig.countryCode,
            "86"
        )

        // The label comes straight from the arrays here and country_code is not filled, so
        // countryListener does not run. Setting phone_num below runs the length rules with the
        // restored code.
        if (lastPhoneNum.isNotEmpty() && countryCode.isNotEmpty()) {
            val index = countryCodes.indexOf(countryCode)
            if (index < 0 || countryNames.size <= index) {
                country.text = MyApp.instance.getResString(R.string.unknown_phone_country_code)
                this.countryCode = ""
            } else {
                showCountryName(countryNames[index])
            }

            phone_num.setText(lastPhoneNum)
            phone_num.setSelection(phone_num.length())
        }


        // In mode 1 any restored number is cleared, and a one-button notice opens after a 200 ms
        // delay on the main thread.
        if (from == 1) {

            phone_num.setText("")
            GlobalScope.launch(Dispatchers.Main) {
                delay(200)
                val supportFragmentManager = supportFragmentManager
                AskDialog.newInstance().apply {
                    content(getResString(R.string.bind_phone_num_safe2))
                    setSingleButton(true)
                    positive(getResString(R.string.ok))
                }.show(supportFragmentManager, AskDialog::class.java.simpleName)
            }
        }
        needHelp.setOnClickListener {
            BrowserActivity.start(this, AppEnvironment.helpUrl, getResString(R.string.need_help))
        }
        phone_num.requestFocus()
    }

    private fun isChinaCountryCode(): Boolean {
        return countryCode == "86"
    }

    /**
     * Code 86 allows 1 to 11 characters, and any other code allows 1 to 20. Empty input disables
     * the button. Longer input is cut, and the listener is detached meanwhile so setText does not
     * re-enter this method. Example: pasting 13 digits under 86 keeps the first 11 and enables the
     * button.
     */
    private fun onPhoneTextChanged(phoneNum: String) {
        if (isChinaCountryCode()) {
            if (phoneNum.length in 1..11) {
                setNextButtonEnabled(true)
            } else {
                if (phoneNum.length > 11) {
                    phone_num.removeTextChangedListener(phoneListener)
                    phone_num.setText(phoneNum.subSequence(0, 11))
                    phone_num.setSelection(phone_num.length())
                    phone_num.addTextChangedListener(phoneListener)
                    setNextButtonEnabled(true)
                } else {
                    setNextButtonEnabled(false)
                }
            }
        } else {
            if (phoneNum.length in 1..20) {
                setNextButtonEnabled(true)
            } else {
                if (phoneNum.length > 20) {
                    phone_num.removeTextChangedListener(phoneListener)
                    phone_num.setText(phoneNum.subSequence(0, 20))
                    phone_num.setSelection(phone_num.length())
                    phone_num.addTextChangedListener(phoneListener)
                    setNextButtonEnabled(true)
                } else {
                    setNextButtonEnabled(false)
                }
            }
        }


    }

    /**
     * Views change only when the state flips. Enabled means a red background with white text;
     * disabled uses assistTextColor.
     */
    private fun setNextButtonEnabled(enabled: Boolean) {
        if (next_step_button.isEnabled != enabled) {
            next_step_button.setBackgroundResource(
                if (enabled) enabledBackground else disabledBackground
            )
            next_step_button.setTextColor(if (enabled) enabledColor else assistTextColor)
            next_step_button.isEnabled = enabled
        }
    }

    /**
     * An unknown code shows a toast and stops. For 86 the number must also match phonePattern;
     * other codes get only the length limit from onPhoneTextChanged.
     */
    private fun checkPhoneNum() {
        if (countryCode.isEmpty()) {
            ToastUtils.show(this, getResString(R.string.pls_input_valide_phone_num))
            return
        }

        val phone = phone_num.text.toString()
        if (isChinaCountryCode()) {

            val matches = phonePattern.matcher(phone).matches()
            if (!matches) {
                ToastUtils.show(this, getResString(R.string.invalide_phone_num))
                return
            }
        }

        if (from == 1) {
            // The server status combines with wechatRegistered to pick a route. "unused" registers
            // either a new account or one carrying the WeChat code. "bound" and "unbound" end in
            // cantBind when WeChat is already registered. Otherwise "bound" offers phone login and
            // "unbound" offers binding. Any other value does nothing.
            val disposable = LoginReq.validatePhone(
                ValidatePhoneModel(
                    countryCode = countryCode,
                    phone = phone
                )
            ).applySchedulers().compose(responseTransformer())
                .subscribe({
                    when (it.value) {
                        "unused" -> {
                            if (wechatRegistered) {
                                goToRegisterNew()
                            } else {
                                goToRegisterWithPhone(phone)
                            }
                        }
                        "bound" -> {
                            if (wechatRegistered) {
                                cantBind()
                            } else {
                                goLoginWithPhone()
                            }
                        }
                        "unbound" -> {
                            if (wechatRegistered) {
                                cantBind()
                            } else {
                                goBindWechat(phone)
                            }
                        }
                        "invalid" -> ToastUtils.show(this, getResString(R.string.invalide_phone_num))
                    }
                }, {})
            disposable.addTo(this)

        } else {

            validatePhone()

        }
    }

    /**
     * Phone-login check: "unused" opens registration type 1, "no_password_set" type 2,
     * "already_used" opens password login, and other values are ignored. The dialogs in mode 1
     * also reach it.
     */
    private fun validatePhone() {
        loginViewModel.validatePhone(
            countryCode,
            phone_num.text.toString()
        ) {
            when (it.value) {
                "unused" -> goToRegister(1)
                "no_password_set" -> goToRegister(2)
                /**
                 *  1.使用密码登录
                 */
                "already_used" -> goToLoginWithPwd()
                "invalid" -> ToastUtils.show(this, getResString(R.string.invalide_phone_num))
            }
        }
    }

    /**
     * Registration type 3 for a WeChat account that is already registered; unlike goToRegister, it
     * saves nothing to preferences.
     */
    private fun goToRegisterNew() {
        RegisterActivity.Starter.start(
            this,
            countryCode,
            phone_num.text.toString(),
            3
        )
    }

    /**
     * Saves the number and code so the next launch of this screen prefills them in onCreate.
     */
    private fun goToRegister(type: Int) {
        val phoneNum = phone_num.text.toString()
        LogUtils.putPreference(this, AppConfig.phoneNum, phoneNum)
        LogUtils.putPreference(this, AppConfig.countryCode, countryCode)
        RegisterActivity.Starter.start(
            this,
            countryCode,
            phoneNum,
            type
        )
    }

    private fun goToLoginWithPwd() {
        val phoneNum = phone_num.text.toString()
        LogUtils.putPreference(this, AppConfig.phoneNum, phoneNum)
        LogUtils.putPreference(this, AppConfig.countryCode, countryCode)
        LoginWithPwdActivity.start(
            this,
            countryCode,
            phoneNum
        )
    }

    /**
     * Shown when WeChat is already registered and the number is taken. The negative button
     * switches to the plain phone-login check.
     */
    private fun cantBind() {
        val supportFragmentManager = supportFragmentManager
        AskDialog.newInstance().apply {
            content(getResString(R.string.phone_already_register))
            positive(getResString(R.string.ok))
            negative(getResString(R.string.login_with_phone)) {
                validatePhone()
            }
        }.show(supportFragmentManager, AskDialog::class.java.simpleName)
    }

    /**
     * Offers to bind; choosing it goes to registration carrying the WeChat code.
     */
    private fun goBindWechat(phone: String) {
        val supportFragmentManager = supportFragmentManager
        AskDialog.newInstance().apply {
            content(getResString(R.string.phone_already_register_account))
            negative(getResString(R.string.bind)) {
                goToRegisterWithPhone(phone)
            }
        }.show(supportFragmentManager, AskDialog::class.java.simpleName)
    }

    /**
     * Offers to log in with the phone instead, through the plain phone-login check.
     */
    private fun goLoginWithPhone() {
        val supportFragmentManager = supportFragmentManager
        AskDialog.newInstance().apply {
            content(getResString(R.string.phone_already_bind))
            negative(getResString(R.string.login_with_phone)) {
                validatePhone()
            }
        }.show(supportFragmentManager, AskDialog::class.java.simpleName)
    }

    /**
     * Registration type 11 carrying the WeChat code, which is an empty string when no code was
     * passed.
     */
    private fun goToRegisterWithPhone(phone: String) {
        val wechatCodeStr = fromWechat?.code ?: ""
        RegisterActivity.Starter.start(
            this,
            countryCode,
            phone,
            11,
            value = wechatCodeStr
        )
    }


    override fun eventRegister(): Register {
        return Register.CD
    }


    /**
     * Runs on the main thread when a LoginSuccessEvent is posted, and closes this screen as
     * successful.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun loginSuccessEvent(event: LoginSuccessEvent) {
        setResult(Activity.RESULT_OK)
        finish()
    }

    /**
     * Four country names map to localized strings; any other name is shown as given.
     */
    private fun showCountryName(name: String) {
        country.text = when (name) {
            "Taiwan" -> {
                MyApp.instance.getResString(R.string.taiwan_cn)
            }
            "Macao" -> {
                MyApp.instance.getResString(R.string.macao_cn)
            }
            "Hongkong" -> {
                MyApp.instance.getResString(R.string.hongkong_cn)

            }
            "China" -> {
                MyApp.instance.getResString(R.string.china_cn)
            }
            else -> {
                name
            }
        }
    }

    /**
     * A picked country sets the label and then writes country_code. That write fires
     * countryListener, which may rewrite the label and the code. The code is then set again and
     * the length rules re-run. Results from ByPhoneNumber or ByWechat children pass success up the
     * chain.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (RESULT_OK == resultCode) {
            when (requestCode) {
                RequestCodes.ChooseCountryCode -> {
                    if (data == null) return

                    val countryStr = data.getStringExtra(IntentKeys.countryName)

                    showCountryName(countryStr)
                    val codeStr = data.getStringExtra(IntentKeys.countryCode)
                    country_code.setText(codeStr)
                    country_code.setSelection(country_code.length())
                    countryCode = codeStr

                    onPhoneTextChanged(phone_num.text.toString())
                }
                RequestCodes.ByPhoneNumber,
                RequestCodes.ByWechat -> {
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            }
        }
    }

    /**
     * Every finish, including the ones from results and events, plays the exit animation.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.activity_anim_left_half_to_current, R.anim.activity_anim_current_to_right)
    }

    companion object {

        /**
         *  1 - 微信登录流程从这里开始
         *  2 - 手机号登录流程从这里开始
         *
         */
        fun start(activity: Activity, value: Int = 2, account: FromWechat? = null) {
            // Started for a result with RequestCodes.ByPhoneNumber, so the caller can react to
            // RESULT_OK in its own onActivityResult. FLAG_ACTIVITY_CLEAR_TOP is set on the intent.
            activity.run {
                val intent = Intent(this, InputPhoneNumActivity::class.java)
                intent.putExtra("value", value)
                if (account != null) {
                    intent.putExtra("account", account)
                }
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                startActivityForResult(
                    intent,
                    RequestCodes.ByPhoneNumber
                )

                overridePendingTransition(R.anim.activity_anim_right_to_current, R.anim.activity_anim_current_to_left_half)
            }
        }

        /**
         * Serializable so it can travel as the "account" extra. The class never assigns its
         * properties, so a freshly constructed instance carries false and null.
         */
        class FromWechat : Serializable {

            var registered: Boolean = false
                private set

            var code: String? = null
                private set
        }

    }

}
