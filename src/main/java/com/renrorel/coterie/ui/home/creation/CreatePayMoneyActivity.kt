/*
 * Collects a join fee for a space-creation request and submits it. The caller passes a
 * PostCreateSpaceRequest through start, and onCreate reads it back from the intent. The money
 * field's MoneyTextWatcher feeds onMoneyChanged, which enables the finish action only while
 * isValidMoney accepts the formatted amount. Tapping finish adds the fee amount and refund flag to
 * the request. createSpace then attaches any avatar bytes and hands the request to the Koala
 * builder. A returned Coterie is broadcast over EventBus and followed by opening NewHomeActivity;
 * a null one shows the message instead.
 */
package com.renrorel.coterie.ui.home.creation

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import androidx.core.content.ContextCompat
import com.renrorel.coterie.NewHomeActivity
import com.renrorel.coterie.R
import com.renrorel.coterie.api.request.PostCreateSpaceRequest
import com.renrorel.coterie.extension.stringOf as getStringRes
import com.renrorel.coterie.extension.showToast
import com.renrorel.coterie.extension.tintSwitch
import com.renrorel.coterie.extension.isValidClick as canClick
import com.renrorel.coterie.extension.setVisible
import com.renrorel.coterie.model.Coterie
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.ui.home.CoterieHolder
import com.renrorel.coterie.utils.RequestCodes
import com.renrorel.coterie.utils.show as toast
import com.renrorel.coterie.utils.formatMoney
import com.renrorel.coterie.utils.isValidMoney
import com.renrorel.coterie.widget.MoneyTextWatcher
import com.stainberg.koala.koalahttp.KoalaTaskListener
import com.stainberg.koala.koalahttp.l
import kotlinx.android.synthetic.main.activity_create_pay_money.*
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.MediaType
import okhttp3.RequestBody
import org.greenrobot.eventbus.EventBus

class CreatePayMoneyActivity: AppBaseActivity() {

    /**
     * Nullable because the intent may lack the extra; in that case tapping finish only shows a
     * warning toast and nothing is submitted.
     */
    private var request: PostCreateSpaceRequest? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast to a nullable type turns a missing extra into null rather than throwing.
        request = intent.getSerializableExtra(CREATE_REQUEST) as PostCreateSpaceRequest?
        setContentView(R.layout.activity_create_pay_money)
        toolbar.setNavigationIcon(R.drawable.svg_back)
        toolbar.setNavigationOnClickListener {
            finish()
        }
        midTitle.text = getStringRes(R.string.setting_pay_money)
        midDesc.text = getStringRes(R.string.finish)
        // Finish starts disabled; only the money watcher below turns it on, once an amount passes
        // validation.
        updateDescState(false)
        // Refund defaults to on, so "join_fee[refund]" is sent as "true" unless the user switches
        // it off.
        switchBtn.isChecked = true
        // themeColor is expected without the leading '#'; for example "FF5722" is tinted as
        // "#FF5722".
        request?.themeColor?.let {
            tintSwitch(switchBtn, Color.parseColor("#" + it), false)
        }
        descLayout.setOnClickListener {
            if (it.canClick()) {
                // Copies the property into a local val so Kotlin can smart-cast it to non-null;
                // the mutable property itself cannot be smart-cast.
                val request = this.request
                if (null != request) {
                    request.AddParam("join_fee[amount]", formatMoney(
                        money.text.toString()
                    ))
                    request.AddParam("join_fee[refund]", switchBtn.isChecked.toString())
                    createSpace(request)
                } else {
                    toast(getStringRes(R.string.warning_pay_money))
                }
            }
        }

        // Captured and reassigned by the lambda below; it holds the validity of the latest text.
        var nextEnable = false

        // The warning toast fires only for non-empty text that fails validation, so clearing the
        // field never warns. While the field is empty, the hint and the money type label are
        // shown; any typed text hides both.
        val onMoneyChanged: (String) -> Unit = { money ->
            nextEnable = isValidMoney(formatMoney(money))
            if (money.isNotEmpty() && !nextEnable) {
                toast(getStringRes(R.string.warning_pay_money))
            }

            this.money.hint = if (money.isNotEmpty()) "" else getStringRes(R.string.join_space_money_ts_hint)
            moneyType.setVisible(money.isEmpty())

            updateDescState(nextEnable)
        }

        money.addTextChangedListener(MoneyTextWatcher(money, onMoneyChanged))
    }

    /**
     * Keeps the clickable state and the text colour of the finish label in step: dark when
     * enabled, faded when disabled.
     */
    private fun updateDescState(nextEnable: Boolean) {
        descLayout.isEnabled = nextEnable
        midDesc.setTextColor(ContextCompat.getColor(this, if (nextEnable) R.color.colorTitleTextLevel1 else R.color.color_4D333333))
    }

    private fun createSpace(request: PostCreateSpaceRequest) {
        showLoading(true, false)
        // Avatar bytes, if present, go as a PNG part named "icon" with a time-stamped file name
        // such as "avatar1700000000000.png".
        val avatarBytes = request.avatar
        if (null != avatarBytes) {
            request.AddAttachment(
                "icon", "avatar" + System.currentTimeMillis() + ".png",
                RequestBody.create(MediaType.parse("image/png"), avatarBytes)
            )
        }
        val builder = l.a_2()
        builder.a(request)
        builder.a("create_space")
        builder.a(object : KoalaTaskListener<Coterie, PostCreateSpaceRequest>() {
                override fun a(
                    coterie: Coterie?, request: PostCreateSpaceRequest?, code: Int, msg: String?
                ) {
                    // Only a non-null Coterie posts the CoterieHolder event and opens the home
                    // screen.
                    coterie?.apply {
                        EventBus.getDefault().post(CoterieHolder(this))
                        // short pause before opening the home screen
                        GlobalScope.launch {
                            delay(200)
                            NewHomeActivity.start(this@CreatePayMoneyActivity)
                        }
                    }

                    // A null Coterie shows the message instead. The loading indicator is hidden on
                    // both paths.
                    if (null == coterie) {
                        msg.showToast()
                    }
                    showLoading(false)
                }
            }).a().b()
    }


    /**
     * When a screen started with RequestCodes.code24 returns RESULT_OK, the result is passed back
     * to this screen's caller and this screen closes; any other code or result is ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK &&
            requestCode == RequestCodes.code24) {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    /**
     * Every exit, whether the back icon, the system back, or a forwarded result, plays the
     * slide-out that pairs with the slide-in used by start.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(
            R.anim.activity_anim_left_half_to_current,
            R.anim.activity_anim_current_to_right
        )
    }


    companion object {
        const val CREATE_REQUEST = "create_request"
        /**
         * A requestCode of -1 starts the screen without expecting a result. Any other value uses
         * startActivityForResult, so the caller can receive the RESULT_OK set in onActivityResult.
         */
        fun start(activity: Activity, request: PostCreateSpaceRequest, requestCode: Int) {
            val intent = Intent(activity, CreatePayMoneyActivity::class.java)
            // Stored under the same key that onCreate reads with getSerializableExtra.
            intent.putExtra(CREATE_REQUEST, request)
            if (requestCode == -1) {
                activity.startActivity(intent)
            } else {
                activity.startActivityForResult(intent, requestCode)
            }
            activity.overridePendingTransition(
                R.anim.activity_anim_right_to_current,
                R.anim.activity_anim_current_to_left_half
            )
        }
    }
}
