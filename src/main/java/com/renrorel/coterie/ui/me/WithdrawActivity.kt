/*
 * Shows a withdrawal screen for a wallet passed in the launch intent. It fills the balance fields
 * and validates the typed amount as the user edits it, enabling the withdraw button only for valid
 * input. A click sends the withdrawal request. Success posts a wallet refresh event and moves to
 * the success screen. The two account errors offer to rebind the Alipay account, and other server
 * errors are shown as a toast. The screen also closes when an "unbind_alipay" event arrives.
 */
package com.renrorel.coterie.ui.me

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager

import com.renrorel.coterie.EventBus2 as ObserverStatus
import com.renrorel.coterie.R
import com.renrorel.coterie.api.request.BindAlipayRequest
import com.renrorel.coterie.api.request.MyWalletResponse
import com.renrorel.coterie.api.request.toMoneyString
import com.renrorel.coterie.api.response.WithdrawResponse
import com.renrorel.coterie.extension.colorOf as getColorRes
import com.renrorel.coterie.extension.stringOf as getStringRes
import com.renrorel.coterie.extension.dpToPx
import com.renrorel.coterie.extension.textOf
import com.renrorel.coterie.network.ServerThrowable
import com.renrorel.coterie.network.bindToActivity
import com.renrorel.coterie.network.registerWith
import com.renrorel.coterie.network.request
import com.renrorel.coterie.network.responseTransformer
import com.renrorel.coterie.network.req.WalletRequest
import com.renrorel.coterie.ui.browser.BrowserActivity
import com.renrorel.coterie.ui.editor.AbsKeyBoardActivity
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.utils.AppEnvironment
import com.renrorel.coterie.widget.dialog.AskDialog

import io.reactivex.functions.Consumer

import kotlinx.android.synthetic.main.activity_withdraw.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class WithdrawActivity : AbsKeyBoardActivity() {

    /**
     * Upper bound for a valid amount, compared directly against the integer typed into the money
     * field.
     */
    private val max by lazy { walletResponse.available.toInt() }
    /**
     * Reads the wallet stored under "value" by the companion start method; the cast fails if the
     * extra is absent.
     */
    private val walletResponse by lazy { intent?.getSerializableExtra("value") as MyWalletResponse }

    /**
     * The call order matters: clearFloatAudio must run before the listeners, because it sets the
     * withdrawMax text that setupWithdrawMax then styles.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_withdraw)
        setupHeader()
        clearFloatAudio()
        adjustWalletHeight()
        setupKeyboardListener()

        toolbar.setBackgroundColor(getColorRes(R.color.colorToolBarBg))

        money.addTextChangedListener(object : TextWatcher {

            // Validates the whole field on every edit and sets the warning text, button enabled
            // state and alpha (0.4 when disabled, 1 when enabled).
            override fun afterTextChanged(str: Editable?) {

                if (str.isNullOrEmpty()) {
                    warning.text = ""
                    withdraw.isEnabled = false
                    withdraw.alpha = 0.4f
                    return
                }

                // Any leading zero is rejected, including a lone "0".
                if (str.startsWith("0")) {

                    warning.text = getStringRes(R.string.withdraw_input_right_please)
                    withdraw.isEnabled = false
                    withdraw.alpha = 0.4f
                    return
                }
                // Integer parse of the full text; the field is expected to hold digits only.
                val value = str.toString().toInt()
                // Trace: 50 falls to the "too low" branch; with max 1000, 150 is accepted and
                // shows 1.5 (150 / 100); 2000 shows "too high". A negative number also reaches the
                // "too high" message, because the inner check needs at least 100.
                if (value < 0 || 99 < value) {
                    val count = max

                    if (100 <= value && count >= value) {

                        val get = getStringRes(R.string.withdraw_get)
                        warning.text = String.format(get, (str.toString().toDouble() / 100))
                        withdraw.isEnabled = true
                        withdraw.alpha = 1f

                    } else {

                        warning.text = getStringRes(R.string.withdraw_input_high)
                        withdraw.isEnabled = false
                        withdraw.alpha = 0.4f
                    }

                } else {
                    warning.text = getStringRes(R.string.withdraw_input_low)
                    withdraw.isEnabled = false
                    withdraw.alpha = 0.4f
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        // An optional warning from the launcher is shown once as a toast.
        intent?.getStringExtra("warning")?.let { ToastUtils.show(it) }
        changeAccount.setOnClickListener(ChangeAccountClickListener())
        withdraw.setOnClickListener(WithdrawClickListener())

        // Closes this screen when the account is unbound elsewhere; the subscription is registered
        // with this activity.
        ObserverStatus.observe<Boolean>("unbind_alipay")
                .subscribe { finish() }
                .registerWith(this)
    }

    /**
     * Hides the bottom area and asks for a large scroll offset, which ScrollView clamps to its
     * end, so the lower content stays above the keyboard.
     */
    override fun onKeyboardShown(keyboardHeight: Int) {
        bottom.visibility = View.GONE
        scrollView.smoothScrollTo(0, 10000)
    }

    override fun onKeyboardHidden() {
        // Shows the bottom area again after a 100 ms delay on the main thread instead of
        // immediately.
        GlobalScope.launch(Dispatchers.Main) {
            delay(100)
            bottom.visibility = View.VISIBLE
        }
    }

    private fun setupHeader() {
        midTitle.text = getStringRes(R.string.money_out)
        toolbar.setNavigationIcon(R.drawable.svg_back_dark)
        toolbar.setNavigationOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View?) {

                finish()
            }
        })

        walletQuestion.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The current time in milliseconds is appended to the help URL, so each tap opens
                // a different URL string.
                BrowserActivity.Launcher
                        .start(
                                this@WithdrawActivity,
                                AppEnvironment.walletHelpUrl() + "" + System.currentTimeMillis()
                        )
            }
        })

    }

    /**
     * Copies balance, available and pending amounts and the bound account into their views, then
     * builds the two tappable texts from those values.
     */
    private fun clearFloatAudio() {
        money_bi.text = walletResponse.balance.toMoneyString()
        canUse.text = walletResponse.available.toMoneyString()
        waitUse.text = walletResponse.pending.toMoneyString()
        payAccount.text = walletResponse.alipayAccount
        withdrawMax.text = String.format(getStringRes(R.string.withdraw_max), walletResponse.available.toMoneyString())

        setupAgreeText()
        setupWithdrawMax()
    }

    // Scales the wallet card down on screens with a density between 2x and 3x
    private fun adjustWalletHeight() {
        val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = DisplayMetrics()
        wm.defaultDisplay.getMetrics(display)
        // For a density of 2.625, f = 3 / 2.625 ≈ 1.143. Then 204dp becomes about 535.5 × 1.143 ≈
        // 612 px, the same height 204dp gives at density 3. Outside the open range from 2 to 3, f
        // is 1.
        val f = if (2 < display.density && display.density < 3) (3 / display.density) else 1f
        val dp = (f * dpToPx(this, 204f))
        val params = wallet.layoutParams
        // Changes the height on the existing layout params object of the wallet view.
        params.height = dp.toInt()
    }

    private inner class ChangeAccountClickListener : View.OnClickListener {

        /**
         * Asks for confirmation first, then opens the bind screen prefilled with the current
         * account and real name; nulls become empty strings.
         */
        override fun onClick(v: View?) {
            val dialog = AskDialog.newInstance().apply {
                title(getStringRes(R.string.add_space_to_home_info))
                content(getStringRes(R.string.change_withdraw_account_confirm))
                positive(getStringRes(R.string.yeah)) {
                    BindAliPayActivity.AliPayNavigator.start(this@WithdrawActivity,
                            BindAlipayRequest(walletResponse.alipayAccount ?: "", walletResponse.realName ?: ""))
                }
            }
            dialog.show(supportFragmentManager, AskDialog::class.java.simpleName)
        }
    }

    private fun setupWithdrawMax() {

        // Styles the last 4 characters of the formatted max-withdraw text, so that string must be
        // at least 4 characters long.
        val builder = SpannableStringBuilder(withdrawMax.text)
        val color = getColorRes(R.color.colorAccent)
        builder.setSpan(ForegroundColorSpan(color), builder.length - 4, builder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        builder.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                // Tapping the span fills the field with max and puts the cursor at its end; the
                // text watcher then validates it like typed input.
                money.setText(max.toString())
                money.setSelection(max.toString().length)
            }

            // An empty override keeps the default link colour and underline off, so only the
            // accent colour span shows.
            override fun updateDrawState(ds: TextPaint) {
            }
        }, builder.length - 4, builder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        withdrawMax.text = builder
        withdrawMax.movementMethod = LinkMovementMethod.getInstance()
    }

    private fun setupAgreeText() {

        // The last 8 characters of the agreement text become a link that opens the withdrawal
        // agreement page.
        val builder = SpannableStringBuilder(agree.text)
        val color = getColorRes(R.color.color_758C94)
        builder.setSpan(ForegroundColorSpan(color), builder.length - 8, builder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        builder.setSpan(object : ClickableSpan() {

            override fun onClick(widget: View) {
                BrowserActivity.Launcher
                        .start(this@WithdrawActivity, AppEnvironment.withdrawAgreementUrl())
            }

            override fun updateDrawState(ds: TextPaint?) {
                // Sets the link colour again at draw time so it matches the foreground span.
                ds?.color = color
            }

        }, builder.length - 8, builder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        agree.text = builder
        agree.movementMethod = LinkMovementMethod.getInstance()
    }

    /**
     * Every close, from the back icon, the unbind event or success, plays the slide-out animation
     * that mirrors the one set in start.
     */
    override fun finish() {
        super.finish()
        this.overridePendingTransition(R.anim.activity_anim_left_half_to_current, R.anim.activity_anim_current_to_right)
    }

    private inner class WithdrawClickListener : View.OnClickListener {

        override fun onClick(v: View?) {
            // The button is only enabled after the watcher accepts the text, so the trimmed text
            // is taken to be a valid integer here.
            val value = money.textOf().trim().toInt()
            WalletRequest.withdraw(value)
                    .request()
                    .bindToActivity(this@WithdrawActivity)
                    .compose(responseTransformer(showLoading = true, showError = false))
                    .subscribe(WithdrawSuccessCallback(), WithdrawErrorCallback())
        }

        private inner class WithdrawErrorCallback : Consumer<Throwable> {

            override fun accept(e: Throwable?) {
                e?.let { onWithdrawError(it) }
            }

            private fun onWithdrawError(e: Throwable) {

                ((e as? ServerThrowable)?.error?.error)?.let {

                    // These two codes point to the bound account details, so the dialog offers to
                    // rebind using the current account and name.
                    if (it.code == "real_name_mismatch" || it.code == "alipay_account_invalid") {

                        val dialog = AskDialog.newInstance().apply {
                            title(getStringRes(R.string.withdraw_failed))
                            content(getStringRes(R.string.change_withdraw_failed))
                            negative(getStringRes(R.string.confirm))
                            positive(getStringRes(R.string.go_update)) {
                                BindAliPayActivity.AliPayNavigator.start(this@WithdrawActivity,
                                        BindAlipayRequest(walletResponse.alipayAccount ?: "",
                                                walletResponse.realName ?: ""))
                            }
                        }
                        dialog.show(supportFragmentManager, AskDialog::class.java.simpleName)

                    } else {

                        ToastUtils.show(it.message)
                    }
                }
            }
        }

        private inner class WithdrawSuccessCallback : Consumer<WithdrawResponse> {

            override fun accept(t: WithdrawResponse?) {
                t?.let { onWithdrawSuccess(it) }
            }

            private fun onWithdrawSuccess(response: WithdrawResponse) {
                // The refresh event is posted before this screen finishes, so wallet listeners
                // learn that the balance changed.
                ObserverStatus.post("refreshWallet", true)
                WithdrawSuccessActivity.start(this@WithdrawActivity, response)
                this@WithdrawActivity.finish()
            }
        }
    }

    companion object WithdrawLauncher {

        /**
         * Stores the wallet under the "value" key read by walletResponse and adds "warning" only
         * when it is non-null.
         */
        fun start(activity: Activity, wallet: MyWalletResponse, warning: String? = null) {
            val intent = Intent(activity, WithdrawActivity::class.java).apply {

                putExtra("value", wallet)
                warning?.let { this.putExtra("warning", it) }
            }
            activity.startActivity(intent)
            activity.overridePendingTransition(
                    R.anim.activity_anim_right_to_current, R.anim.activity_anim_current_to_left_half)
        }
    }
}
