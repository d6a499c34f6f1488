/*
 * Lets the user pick one of two join-fee pay modes for a space being created, then hands the
 * creation request on to the next step. The request arrives as an intent extra, and its colour
 * tints the highlight drawn behind the chosen option. Each tap goes through setPayMode, which
 * stores the choice, restyles both option panels and enables or disables the next button. Tapping
 * next writes the mode into the request and opens CreatePayMoneyActivity. When that screen returns
 * RESULT_OK, this screen passes RESULT_OK back to its own caller and closes.
 */
package com.renrorel.coterie.ui.home.creation

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.api.request.PostCreateSpaceRequest
import com.renrorel.coterie.extension.getCurrentDate
import com.renrorel.coterie.extension.drawableOf as getDrawableRes
import com.renrorel.coterie.extension.stringOf as getStringRes
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.utils.RequestCodes
import kotlinx.android.synthetic.main.activity_create_pay_mode.*

class CreateSpacePayModeActivity : AppBaseActivity() {
    // PADDING means no pay mode has been picked yet
    enum class PayMode {
        /**
         * The lowercase constant names are sent as they stand through payMode.name, so renaming
         * period or deadline changes the value stored in the request.
         */
        period,
        deadline,
        PADDING
    }

    companion object {
        /**
         * The request travels serialized under the "create_request" key, which onCreate reads back
         * with the same string.
         */
        fun start(activity: Activity, request: PostCreateSpaceRequest, code: Int) {
            val intent = Intent(activity, CreateSpacePayModeActivity::class.java)
            intent.putExtra("create_request", request)
            // a code of -1 starts the screen without waiting for a result
            if (code == -1) {
                activity.startActivity(intent)
            } else {
                activity.startActivityForResult(intent, code)
            }
            activity.overridePendingTransition(R.anim.activity_anim_right_to_current, R.anim.activity_anim_current_to_left_half)
        }
    }
    // Every way of closing this screen, from the toolbar back arrow to passing on a result, goes
    // through here and so plays the reverse slide animation.
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.activity_anim_left_half_to_current, R.anim.activity_anim_current_to_right)
    }

    // This stays null if the extra was missing; the next button then does nothing.
    private var request: PostCreateSpaceRequest? = null

    // Only setPayMode writes this, so the field and the on-screen highlight always change
    // together.
    private var payMode = PayMode.PADDING

    // The drawable is loaded when the activity is constructed, before onCreate runs. It is then
    // tinted and placed behind whichever option is selected.
    private val selectedBackground: Drawable? = MyApp.instance.getDrawableRes(R.drawable.default_round_corner_bg_red)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        request = intent.getSerializableExtra("create_request") as PostCreateSpaceRequest?
        setContentView(R.layout.activity_create_pay_mode)
        // The colour is stored without a leading '#', so one is added here; for example "FF5733"
        // becomes "#FF5733", and the tint replaces the drawable's own red.
        request?.color?.run {
            selectedBackground?.setColorFilter(Color.parseColor("#${this}"), PorterDuff.Mode.SRC_IN)
        }

        toolbar.setNavigationIcon(R.drawable.svg_back)
        toolbar.setNavigationOnClickListener { finish() }

        midTitle.text = this.getStringRes(R.string.pay_mode_title)
        midDesc.text = this.getStringRes(R.string.next_step)

        // Both panels inflate the same inner layout, so each child view is looked up inside its
        // own parent to get the right one.
        payTimeLayout.findViewById<AppCompatTextView>(R.id.fix).text = this.getStringRes(R.string.fixed_time)
        payDateLayout.findViewById<AppCompatTextView>(R.id.fix).text = this.getStringRes(R.string.fixed_date)

        payTimeLayout.findViewById<AppCompatTextView>(R.id.fix_info_time).text = this.getStringRes(R.string.pay_mode_time)
        // The date option's text takes the current date through a format placeholder in the string
        // resource.
        payDateLayout.findViewById<AppCompatTextView>(R.id.fix_info_time).text = String.format(this.getStringRes(R.string.pay_mode_date), getCurrentDate())

        payTimeLayout.findViewById<AppCompatTextView>(R.id.fix_info).text = this.getStringRes(R.string.pay_mode_time_limit)
        payDateLayout.findViewById<AppCompatTextView>(R.id.fix_info).text = this.getStringRes(R.string.pay_mode_date_limit)

        // The screen starts with neither option chosen, which also greys out and disables the next
        // button.
        setPayMode(PayMode.PADDING)

        payTimeLayout.setOnClickListener {
            setPayMode(PayMode.period)
        }

        payDateLayout.setOnClickListener {
            setPayMode(PayMode.deadline)
        }

        midDesc.setOnClickListener {
            // A mode is only added to the request once the user has actually chosen one; PADDING
            // never reaches it.
            if (payMode == PayMode.period || payMode == PayMode.deadline) {
                request?.run {
                    // The key "join_fee[mode]" gets the value "period" or "deadline".
                    AddParam("join_fee[mode]", payMode.name)
                    // onActivityResult watches for code24 so that it can close this screen when
                    // the next step finishes.
                    CreatePayMoneyActivity.start(this@CreateSpacePayModeActivity, this, RequestCodes.code24)
                }
            }
        }
    }

    // Each branch sets all three parts of both panels: frame background, check background and
    // check icon. No styling is left over from an earlier choice.
    private fun setPayMode(mode: PayMode) {
        payMode = mode
        when(payMode) {
            PayMode.period -> {
                payTimeLayout.setBackgroundResource(R.drawable.pay_info_selected_bg)
                payDateLayout.setBackgroundResource(R.drawable.pay_info_select_bg)

                payTimeLayout.findViewById<FrameLayout>(R.id.info_check_bg).setBackgroundDrawable(selectedBackground)
                payDateLayout.findViewById<FrameLayout>(R.id.info_check_bg).setBackgroundResource(R.drawable.default_create_info_select_button)

                payTimeLayout.findViewById<AppCompatImageView>(R.id.info_check).visibility = View.VISIBLE
                payDateLayout.findViewById<AppCompatImageView>(R.id.info_check).visibility = View.GONE
                midDesc.isEnabled = true
            }
            PayMode.deadline -> {
                payTimeLayout.setBackgroundResource(R.drawable.pay_info_select_bg)
                payDateLayout.setBackgroundResource(R.drawable.pay_info_selected_bg)

                payTimeLayout.findViewById<FrameLayout>(R.id.info_check_bg).setBackgroundResource(R.drawable.default_create_info_select_button)
                payDateLayout.findViewById<FrameLayout>(R.id.info_check_bg).setBackgroundDrawable(selectedBackground)

                payTimeLayout.findViewById<AppCompatImageView>(R.id.info_check).visibility = View.GONE
                payDateLayout.findViewById<AppCompatImageView>(R.id.info_check).visibility = View.VISIBLE
                midDesc.isEnabled = true
            }
            PayMode.PADDING -> {
                payTimeLayout.setBackgroundResource(R.drawable.pay_info_select_bg)
                payDateLayout.setBackgroundResource(R.drawable.pay_info_select_bg)

                payTimeLayout.findViewById<FrameLayout>(R.id.info_check_bg).setBackgroundResource(R.drawable.default_create_info_select_button)
                payDateLayout.findViewById<FrameLayout>(R.id.info_check_bg).setBackgroundResource(R.drawable.default_create_info_select_button)

                payTimeLayout.findViewById<AppCompatImageView>(R.id.info_check).visibility = View.GONE
                payDateLayout.findViewById<AppCompatImageView>(R.id.info_check).visibility = View.GONE
                midDesc.isEnabled = false
            }
        }

        // The text colour follows isEnabled, so only the branches above decide whether next looks
        // active.
        midDesc.setTextColor(ContextCompat.getColor(this,
            if (midDesc.isEnabled) R.color.colorTitleTextLevel1 else R.color.color_4D333333))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // Results from other request codes, and cancelled results, are ignored; the user stays
        // here and can pick again.
        if (resultCode == Activity.RESULT_OK && requestCode == RequestCodes.code24) {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }
}
