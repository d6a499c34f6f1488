/*
 * Runs a phone-binding dialog in which the user picks a country code, asks for a verification code
 * and then binds the number to the signed-in account. Edits to either input field go through one
 * TextWatcher into validateInput, which sets phoneNum and enables or disables the get-code and
 * bind buttons. Tapping get-code validates the number through LoginViewModel, then requests a code
 * and starts a CountDownHandler countdown. Tapping bind checks the entered code, then calls
 * bindMobile. On success, the stored user is updated and the dialog dismisses. countryCode and
 * phoneNum are shared state read by every request.
 */
package com.renrorel.coterie.widget.dialog

import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.ViewModelProvider

import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.EventBus2
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.extension.roundedDrawable as createRoundDrawable
import com.renrorel.coterie.extension.dpToPx as dp
import com.renrorel.coterie.extension.colorOf as getColor
import com.renrorel.coterie.network.addToLifecycle
import com.renrorel.coterie.network.viewmodel.LoginViewModel
import com.renrorel.coterie.store.AccountStore
import com.renrorel.coterie.ui.login.ChooseCountryCodeActivity
import com.renrorel.coterie.ui.login.CountDownHandler
import com.renrorel.coterie.ui.login.VerifyCodeReason
import com.renrorel.coterie.utils.RequestCodes
import com.renrorel.coterie.utils.ToastUtils

import java.util.regex.Pattern

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class BindPhoneDialog : BaseFragmentDialog() {
    private lateinit var phoneListener: TextWatcher
    /**
     * Starts as "86" and is replaced whenever a "choose_country" event arrives. Both the label
     * text and the phone pattern check depend on it.
     */
    private var countryCode = "86"
    /**
     * Requires exactly 11 digits, the first being 1. For example, "13912345678" passes and
     * "2391234567" fails. It is applied only while countryCode is "86".
     */
    private val phonePattern = Pattern.compile("^1\\d{10}$")
    private val enabledTextColor = getColor(R.color.color_FFFFFF)
    /**
     * Written by validateInput on every text change and again by the bind click. It is read by
     * checkPhoneNumber, checkVerifyCode and the bindMobile callback.
     */
    private lateinit var phoneNum:String

    /**
     * Scoped to this fragment, so the view model lives only as long as the dialog.
     */
    private val loginViewModel by lazy {
        ViewModelProvider(this).get(LoginViewModel::class.java)
    }

    private val disabledColor by lazy {
        getColor(R.color.colorAssistText)
    }

    private val enabledDrawable by lazy {
        MyApp.instance.resources.getDrawable(R.drawable.default_round_corner_bg_red)
    }

    private val disabledDrawable by lazy {
        createRoundDrawable(MyApp.instance, dp(22f), getColor(R.color.color_F5F5F5))
    }

    /**
     * Assigned in createContentView. onDestroy relies on that assignment having happened.
     */
    private lateinit var handler: Handler

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.layout_bind_phone, container, false)
        view.findViewById<AppCompatTextView>(ViewIds.code).setOnClickListener {
            ChooseCountryCodeActivity.launch(requireActivity(), 0)
        }

        // The same watcher is attached to both the phone and code fields, so editing either one
        // re-evaluates both buttons.
        phoneListener = object : TextWatcher  {
            override fun afterTextChanged(s: Editable?) {
                s ?: return
                validateInput()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

        }

        view.findViewById<AppCompatEditText>(ViewIds.phone).addTextChangedListener(phoneListener)
        view.findViewById<AppCompatEditText>(ViewIds.verifyCode).addTextChangedListener(phoneListener)

        view.findViewById<AppCompatTextView>(ViewIds.getCode).setOnClickListener {
            checkPhoneNumber {
                requestVerifyCode()
            }
        }

        view.findViewById<AppCompatTextView>(ViewIds.code).text = String.format(com.renrorel.coterie.extension.getString(R.string.add_number), countryCode)

        // Updates the stored country code and the label when ChooseCountryCodeActivity publishes a
        // choice. The subscription is tied to this fragment's lifecycle on the next statement.
        val disposable = EventBus2.observe<ChooseCountryCodeActivity.Companion.ChooseCountryEvent>("choose_country").subscribe {
            countryCode = it.countryCode
            view.findViewById<AppCompatTextView>(ViewIds.code).text = String.format(com.renrorel.coterie.extension.getString(R.string.add_number), countryCode)
        }

        disposable.addToLifecycle(this)

        // Receives the COUNT_DOWN message posted by requestVerifyCode and drives the get-code
        // view. It is given the same colour and drawable pairs that setBindEnabled uses for the
        // bind button.
        handler = CountDownHandler(view.findViewById(ViewIds.getCode),
                getColor(R.color.colorAssistText),
                getColor(R.color.color_FFFFFF),
                createRoundDrawable(MyApp.instance, dp(22f), getColor(R.color.color_F5F5F5)),
                MyApp.instance.resources.getDrawable(R.drawable.default_round_corner_bg_red),
                R.string.re_get_verify_code_with_count,
                R.string.get_verify_code)

        view.findViewById<AppCompatTextView>(ViewIds.bind).setOnClickListener {
            // Rereads the phone text at click time so the later bind step uses the number that is
            // on screen.
            phoneNum = view.findViewById<AppCompatEditText>(ViewIds.phone).text.toString()
            checkVerifyCode()
        }

        return view
    }

    private fun checkPhoneNumber(block:()->Unit) {
        // Only the "unused" result continues to block. "invalid" shows the invalid-number warning,
        // and any other value shows the already-bound warning.
        loginViewModel.validatePhone(countryCode, phoneNum, true) {
            when {
                it.value == "unused" -> {
                    block.invoke()
                    requireView().findViewById<AppCompatTextView>(ViewIds.phoneWarn).text = ""
                }
                it.value == "invalid" -> {
                    requireView().findViewById<AppCompatTextView>(ViewIds.phoneWarn).text = com.renrorel.coterie.extension.getString(R.string.please_input_valid_phone_number)
                }
                else -> {
                    requireView().findViewById<AppCompatTextView>(ViewIds.phoneWarn).text = com.renrorel.coterie.extension.getString(R.string.phone_already_bound)
                }
            }
        }
    }

    private fun checkVerifyCode() {
        loginViewModel.checkVerifyCode(
                countryCode = countryCode,
                phoneNum = phoneNum,
                code = requireView().findViewById<AppCompatEditText>(ViewIds.verifyCode).text.toString(),
                reason = VerifyCodeReason.BIND_PHONE,
                {
                    // Comparing with true treats a null active the same as false, which shows the
                    // code error.
                    if (it.active == true) {
                        bindPhone()
                        requireView().findViewById<AppCompatTextView>(ViewIds.codeWarn).text = ""
                    } else {
                        requireView().findViewById<AppCompatTextView>(ViewIds.codeWarn).text = com.renrorel.coterie.extension.getString(R.string.verify_code_error)
                    }
                })
    }


    /**
     * Sends an empty password together with the current field values. The callback copies phoneNum
     * and countryCode into the cached user and writes it back through AccountStore.user.
     */
    private fun bindPhone() {
        loginViewModel.bindMobile(
                countryCode = countryCode,
                phoneNum = requireView().findViewById<AppCompatEditText>(ViewIds.phone).text.toString(),
                password = "",
                verification_code = requireView().findViewById<AppCompatEditText>(ViewIds.verifyCode).text.toString(),
                callback = {
                    AccountStore.user?.let{ user ->
                        user.phone_number = phoneNum
                        user.country_code = countryCode
                        AccountStore.user = user
                    }
                    GlobalScope.launch(Dispatchers.Main) {
                        delay(200)
                        ToastUtils.show(com.renrorel.coterie.extension.getString(R.string.bind_success))
                    }
                    dismiss()
        })
    }

    /**
     * Clearing the code field fires the shared watcher, so validateInput runs again and turns the
     * bind button off until a new code is typed.
     */
    private fun requestVerifyCode() {
        requireView().findViewById<AppCompatTextView>(ViewIds.codeWarn).text = ""
        requireView().findViewById<AppCompatEditText>(ViewIds.verifyCode).setText("")
        loginViewModel.getVerifyCode(
                countryCode = countryCode,
                phoneNum = requireView().findViewById<AppCompatEditText>(ViewIds.phone).text.toString(),
                reason = VerifyCodeReason.BIND_PHONE,
                callback = {
                    val msg = Message.obtain()
                    msg.what = RequestCodes.COUNT_DOWN
                    msg.arg1 = 60
                    handler.sendMessage(msg)
                })
    }

    private fun isChineseCountryCode():Boolean {
        return countryCode == "86"
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops any pending countdown ticks so the handler stops posting to the dialog's view
        // after destruction.
        handler.removeMessages(RequestCodes.COUNT_DOWN)
    }

    /**
     * Clears both warnings on each keystroke, so a server-side warning lasts only until the next
     * edit.
     */
    private fun validateInput() {
        phoneNum = requireView().findViewById<AppCompatEditText>(ViewIds.phone).text.toString()
        requireView().findViewById<AppCompatTextView>(ViewIds.codeWarn).text = ""
        requireView().findViewById<AppCompatTextView>(ViewIds.phoneWarn).text = ""
        var validPhone = phonePattern.matcher(phoneNum).matches()
        // For any country code other than "86", the pattern is skipped and get-code is enabled,
        // even with an empty field.
        if (!isChineseCountryCode()) {
            validPhone = true
        }
        setGetCodeEnabled(validPhone)
        // The code must be exactly 6 characters. Bind is enabled only when that holds and the
        // phone check above passed.
        val validCode = requireView().findViewById<AppCompatEditText>(ViewIds.verifyCode).length() == 6
        if (validCode && validPhone) {
            setBindEnabled(true)
        }
        else {
            setBindEnabled(false)
        }
    }

    private fun setGetCodeEnabled(enabled: Boolean) {
        // Writes only when the state changes, which avoids resetting alpha on every keystroke. A
        // disabled button shows at 0.4 alpha.
        if (requireView().findViewById<AppCompatTextView>(ViewIds.getCode).isEnabled != enabled) {
            requireView().findViewById<AppCompatTextView>(ViewIds.getCode).isEnabled = enabled
            requireView().findViewById<AppCompatTextView>(ViewIds.getCode).alpha = if (enabled) 1.0f else 0.4f
        }
    }

    private fun setBindEnabled(enabled: Boolean) {
        // Unlike setGetCodeEnabled, this always rewrites the background, text colour and enabled
        // flag, using the lazily built drawables.
        requireView().findViewById<AppCompatTextView>(ViewIds.bind).background = if (enabled) enabledDrawable else disabledDrawable
        requireView().findViewById<AppCompatTextView>(ViewIds.bind).setTextColor(if (enabled) enabledTextColor else disabledColor)

        requireView().findViewById<AppCompatTextView>(ViewIds.bind).isEnabled = enabled
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
