/*
 * Shows the user's wallet balances and routes top-up, withdrawal and exchange actions from that
 * screen. onCreate sets up the toolbar, starts the first wallet fetch, wires the three action
 * buttons and two EventBus2 listeners, then rescales the wallet card. Every wallet that arrives,
 * whether from the fetch, an exchange or an event, is stored in response and drawn by
 * renderWallet. The withdraw and exchange handlers read that stored response, so they use whatever
 * wallet was last received.
 */
package com.renrorel.coterie.ui.me

import com.renrorel.coterie.extension.screenWidth
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.ViewGroup
import android.view.WindowManager
import com.renrorel.coterie.EventBus2
import com.renrorel.coterie.R
import com.renrorel.coterie.api.request.MoneyFormatter
import com.renrorel.coterie.api.request.MyWalletResponse
import com.renrorel.coterie.extension.dpToPx
import com.renrorel.coterie.extension.colorOf as getColorCompat
import com.renrorel.coterie.extension.setVisible
import com.renrorel.coterie.extension.stringOf
import com.renrorel.coterie.network.bindLifecycle
import com.renrorel.coterie.network.loadingParams
import com.renrorel.coterie.network.pageParams
import com.renrorel.coterie.network.req.WalletRequest
import com.renrorel.coterie.store.AccountStore
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.ui.browser.BrowserActivity
import com.renrorel.coterie.ui.login.BindPhoneActivity
import com.renrorel.coterie.utils.AppEnvironment.AgreementUrls
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.widget.dialog.AskDialog
import com.renrorel.coterie.widget.dialog.RechargeDialog
import com.renrorel.coterie.widget.dialog.WalletExchangeDialog
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.activity_my_wallet.*

class MyWalletActivity : AppBaseActivity() {

    // Pairs its enter animation with the reverse animation set in finish(), so opening and closing
    // the screen slide in opposite directions.
    companion object Navigator {
        fun start(activity: Activity?) {
            val intent = Intent(activity, MyWalletActivity::class.java)
            activity?.startActivity(intent)
            activity?.overridePendingTransition(R.anim.activity_anim_right_to_current, R.anim.activity_anim_current_to_left_half)
        }
    }

    // Latest wallet state, null until the first fetch or event delivers one; the withdraw and
    // exchange buttons read their limits from it.
    private var response: MyWalletResponse? = null

    // A new dialog replaces this on every top-up tap; the field is only written here.
    private var rechargeDialog: RechargeDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_wallet)
        onReceivedError()
        LogUtils.init()
        onPageStarted()

        money_in.setOnClickListener {
            if (LogUtils.isActivityDestroyed(this)) return@setOnClickListener
            rechargeDialog = RechargeDialog()
            rechargeDialog?.show(supportFragmentManager, "rechargeDialog")
        }

        // Withdrawal checks run in a fixed order, and each failed check shows its own screen and
        // stops: minimum balance, then bound phone, then bound Alipay account. Only if all pass
        // does the withdraw screen open.
        money_out.setOnClickListener {
            if (LogUtils.isActivityDestroyed(this)) return@setOnClickListener
            if (response?.isWithdrawable() == true) {
                // A missing response or usable value falls back to 0.0, so it counts as under the
                // 100.0 minimum; for example, usable 99.5 shows the single-button notice.
                if ((response?.usable() ?: 0.0) < 100.0) {
                    AskDialog.newInstance()
                            .apply {
                                setSingleButton(true)
                                title(this@MyWalletActivity.stringOf(R.string.withdraw_min))
                            }
                            .show(supportFragmentManager, AskDialog::class.java.simpleName)
                    return@setOnClickListener
                }
                // Withdrawal needs a phone number on the stored account; a null user or an empty
                // number both lead to the bind-phone prompt.
                val user = AccountStore.user
                if (user?.phone_number.isNullOrEmpty()) {
                    AskDialog.newInstance()
                            .apply {
                                title(this@MyWalletActivity.stringOf(R.string.bind_phone_num))
                                content(this@MyWalletActivity.stringOf(R.string.bind_phone_num_safe))
                                positive(this@MyWalletActivity.stringOf(R.string.go_bind_phone)) {
                                    BindPhoneActivity.start(this@MyWalletActivity, 4)
                                }
                            }
                            .show(supportFragmentManager, AskDialog::class.java.simpleName)
                    return@setOnClickListener
                }
                // A null or empty Alipay account sends the user to bind one instead of
                // withdrawing.
                if (response?.alipayAccount().isNullOrEmpty()) {
                    BindAliPayActivity.start(this)
                    return@setOnClickListener
                }
                // The non-null assertion holds because isWithdrawable() returned true above, which
                // can only happen when response was non-null.
                WithdrawActivity.start(this@MyWalletActivity, response!!)
                return@setOnClickListener
            }
            // Reached when response is null or isWithdrawable() is false.
            ToastUtils.show(stringOf(R.string.withdraw_limit))
        }

        money_change.setOnClickListener {
            WalletExchangeDialog()
                    .apply {
                        // The exchange cap is the usable balance truncated to an Int, for example
                        // 150.75 gives 150; with no wallet loaded the cap is 0.
                        setMaxAmount(this@MyWalletActivity.response?.usable()?.toInt() ?: 0)
                        setOnExchange {
                            LogUtils.log("exchangeMoney = $it")
                            // On success the returned wallet replaces the stored one and is
                            // redrawn, so later withdrawals and exchanges see the new balances.
                            WalletRequest.exchangeMoney(it)
                                    .compose(pageParams())
                                    .compose(loadingParams())
                                    .subscribe(object : Observer<MyWalletResponse> {
                                        override fun onSubscribe(d: Disposable) {
                                            d.bindLifecycle(this@MyWalletActivity)
                                        }

                                        override fun onNext(t: MyWalletResponse) {
                                            ToastUtils.show(this@MyWalletActivity.stringOf(R.string.exchange_success))
                                            this@MyWalletActivity.response = t
                                            renderWallet(t)
                                        }

                                        override fun onError(e: Throwable) {

                                        }

                                        override fun onComplete() {

                                        }

                                    })
                        }
                    }
                    .show(supportFragmentManager, "exchangeMoneyDialog")
        }

        // Other screens can push a full wallet under this key; it is stored and drawn directly,
        // with no extra request.
        EventBus2.observe<MyWalletResponse>("refreshWalletWithRes")
                .subscribe {
                    response = it
                    renderWallet(it)
                }.bindLifecycle(this)

        // Only a true value triggers a fresh fetch; false is ignored.
        EventBus2.observe<Boolean>("refreshWallet")
                .subscribe {
                    if (it) {
                        onPageStarted()
                    }
                }.bindLifecycle(this)

        // Runs synchronously at the end of onCreate, after the fetch has only been started, so the
        // card is sized before any balances arrive.
        onPageFinished()
    }

    // Sets up the toolbar: back icon and finish, plus a right-hand label that opens the bill list
    // and a help link.
    private fun onReceivedError() {
        this.toolbar.setNavigationIcon(R.drawable.svg_back_dark)
        this.toolbar.setNavigationOnClickListener { finish() }
        this.midDesc.setText(R.string.bill)
        this.midDesc.setTextColor(getColorCompat(R.color.colorToolBarText))
        midDesc.setOnClickListener {
            if (LogUtils.isActivityDestroyed(this)) return@setOnClickListener
            MyBillActivity.launch(this)
        }
        walletQuestion
                .setOnClickListener {
                    // The current time in milliseconds is appended to the help URL, so each
                    // opening produces a different URL string.
                    BrowserActivity.start(this, AgreementUrls.getHelpUrl() + "" + System.currentTimeMillis())
                }
    }

    // Fetches the wallet through the shared page and loading transformers; the disposable is
    // handed to bindLifecycle with this activity as soon as it subscribes.
    private fun onPageStarted() {
        WalletRequest.getMyWallet()
                .compose(pageParams())
                .compose(loadingParams())
                .subscribe(object : Observer<MyWalletResponse> {
                    override fun onSubscribe(d: Disposable) {
                        d.bindLifecycle(this@MyWalletActivity)
                    }

                    override fun onNext(t: MyWalletResponse) {
                        response = t
                        renderWallet(t)
                    }

                    override fun onError(e: Throwable) {

                    }

                    override fun onComplete() {

                    }
                })
    }

    // Writes the four balances through MoneyFormatter, then switches the card between its normal
    // and frozen look.
    private fun renderWallet(it: MyWalletResponse) {
        money_bei.text = MoneyFormatter.format(it.bei())
        money_bi.text = MoneyFormatter.format(it.bi())
        money_use.text = MoneyFormatter.format(it.usable())
        money_wait.text = MoneyFormatter.format(it.waiting())

        // While frozen, all three action buttons stop taking clicks, and the grey backgrounds and
        // text below show that state.
        money_in.isClickable = !it.isFrozen()
        money_out.isClickable = !it.isFrozen()
        money_change.isClickable = !it.isFrozen()
        if (!it.isFrozen()) {
            account_frozen.setVisible(false)
            wallet.setBackgroundResource(R.drawable.new_wallet_bg)
            money_in.setBackgroundResource(R.drawable.default_round_corner_bg_white_16)
            money_in.setTextColor(getColorCompat(R.color.colorAccent))
            money_out.setBackgroundResource(R.drawable.default_round_corner_bg_white_16)
            money_out.setTextColor(getColorCompat(R.color.colorAccent))
            money_change.setBackgroundResource(R.drawable.money_change_bg)
        } else {
            account_frozen.setVisible(true)
            wallet.setBackgroundResource(R.drawable.new_wallet_bg_gary)
            money_in.setBackgroundResource(R.drawable.default_round_corner_bg_90_white_16)
            money_in.setTextColor(getColorCompat(R.color.color_ADADAD))
            money_out.setBackgroundResource(R.drawable.default_round_corner_bg_90_white_16)
            money_out.setTextColor(getColorCompat(R.color.color_ADADAD))
            money_change.setBackgroundResource(R.drawable.money_change_bg_alpha_13)
        }

    }

    // Runs the exit animation after super.finish(), covering the toolbar back button as well as
    // other finish() calls.
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.activity_anim_left_half_to_current, R.anim.activity_anim_current_to_right)
    }

    // Rescales the wallet card's height, margins, paddings and text sizes by one shared factor.
    private fun onPageFinished() {
        val wm = this.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val dm = DisplayMetrics()
        wm.defaultDisplay.getMetrics(dm)
        var scale = 1f
        // Screens with a density strictly between 2 and 3 get the card sized as on a density-3 screen
        if (2 < dm.density && dm.density < 3.0) {
            // For example, density 2.75 gives scale 3 / 2.75 ≈ 1.09, so every size below is about
            // 9% larger; densities of 2 or less, exactly 3, or 3 and above keep scale 1.
            scale = (3.0 / dm.density).toFloat()
        }
        LogUtils.log("screenWidth = ${screenWidth(this)} scale = $scale")
        // The card height is dpToPx of 308 multiplied by scale, then truncated to an Int below.
        val bgHeight = dpToPx(308f) * scale
        LogUtils.log("bgHeight = $bgHeight")
        var layoutParams = wallet.layoutParams
        layoutParams.height = bgHeight.toInt()
        wallet.layoutParams = layoutParams

        layoutParams = money_bei_name.layoutParams as ViewGroup.MarginLayoutParams
        layoutParams.setMargins(dpToPx(40f * scale), dpToPx(42f * scale), dpToPx(0.0f * scale), dpToPx(0.0f* scale))
        money_bei_name.layoutParams = layoutParams
        money_bei_name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f * scale)

        // This variable holds 17 only for money_bei's top margin; from the reassignment below it
        // is 22, used as money_bei's text size and as both money_bi's top margin and its text
        // size.
        var lastMarginTop = 17f
        layoutParams = money_bei.layoutParams as ViewGroup.MarginLayoutParams
        layoutParams.setMargins(dpToPx(0.0f* scale), dpToPx(lastMarginTop* scale), dpToPx(0.0f* scale), dpToPx(0.0f* scale))
        money_bei.layoutParams = layoutParams

        lastMarginTop = 22f
        money_bei.setTextSize(TypedValue.COMPLEX_UNIT_DIP, lastMarginTop * scale)

        // 14 is the shared text size for the buttons and labels up to money_wait; it drops to 12
        // for the last two labels.
        var lastFontSize = 14f
        layoutParams = money_in.layoutParams as ViewGroup.MarginLayoutParams
        // The 39 bottom margin on money_in sets the space below the top-up button; in the other
        // setMargins calls below, only the top margin is non-zero.
        layoutParams.setMargins(dpToPx(0.0f* scale), dpToPx(15f* scale), dpToPx(0.0f* scale), dpToPx(39f* scale))
        money_in.layoutParams = layoutParams

        money_in.setTextSize(TypedValue.COMPLEX_UNIT_DIP, lastFontSize * scale)
        // The same 19/6/19/5 padding is reused on money_out, so the top-up and withdraw buttons
        // stay the same shape at any scale.
        money_in.setPadding(dpToPx(19f * scale), dpToPx(6f * scale), dpToPx(19f * scale), dpToPx(5f * scale))

        layoutParams = money_bi_name.layoutParams as ViewGroup.MarginLayoutParams
        layoutParams.setMargins(dpToPx(0.0f* scale), dpToPx(80f* scale), dpToPx(0.0f* scale), dpToPx(0.0f* scale))
        money_bi_name.layoutParams = layoutParams

        money_bi_name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, lastFontSize * scale)

        layoutParams = money_bi.layoutParams as ViewGroup.MarginLayoutParams
        layoutParams.setMargins(dpToPx(0.0f* scale), dpToPx(lastMarginTop* scale), dpToPx(0.0f* scale), dpToPx(0.0f* scale))
        money_bi.layoutParams = layoutParams

        money_bi.setTextSize(TypedValue.COMPLEX_UNIT_DIP, lastMarginTop * scale)

        layoutParams = money_out.layoutParams as ViewGroup.MarginLayoutParams
        layoutParams.setMargins(dpToPx(0.0f* scale), dpToPx(18f* scale), dpToPx(0.0f* scale), dpToPx(0.0f* scale))
        money_out.layoutParams = layoutParams

        money_out.setTextSize(TypedValue.COMPLEX_UNIT_DIP, lastFontSize * scale)
        money_out.setPadding(dpToPx(19f * scale), dpToPx(6f * scale), dpToPx(19f * scale), dpToPx(5f * scale))

        layoutParams = wait.layoutParams as ViewGroup.MarginLayoutParams
        layoutParams.setMargins(dpToPx(0.0f* scale), dpToPx(26f* scale), dpToPx(0.0f* scale), dpToPx(0.0f* scale))
        wait.layoutParams = layoutParams

        layoutParams = use.layoutParams as ViewGroup.MarginLayoutParams
        layoutParams.setMargins(dpToPx(0.0f* scale), dpToPx(26f* scale), dpToPx(0.0f* scale), dpToPx(0.0f* scale))
        use.layoutParams = layoutParams

        // The exchange button uses a narrower 17 horizontal padding, with the same 6 top and 5
        // bottom as the other two buttons.
        money_change.setPadding(dpToPx(17f * scale), dpToPx(6f * scale), dpToPx(17f * scale), dpToPx(5f * scale))
        money_change.setTextSize(TypedValue.COMPLEX_UNIT_DIP, lastFontSize * scale)

        money_wait.setTextSize(TypedValue.COMPLEX_UNIT_DIP, lastFontSize * scale)
        // From here on the smaller 12 size applies only to wait_deal and can_use.
        lastFontSize = 12f
        wait_deal.setTextSize(TypedValue.COMPLEX_UNIT_DIP, lastFontSize * scale)
        can_use.setTextSize(TypedValue.COMPLEX_UNIT_DIP, lastFontSize * scale)
    }
}
