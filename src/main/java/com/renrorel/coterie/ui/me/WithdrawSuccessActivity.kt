/*
 * Shows the result of a withdrawal. start() puts the WithdrawResponse into the intent under
 * "value" and opens the screen with a slide-in animation. onCreate reads it back from the same key
 * and fills in the amount, paid time, order number, arrival time and remark. Leaving by the
 * toolbar back icon or the done button calls finish, which plays the reverse slide.
 */
package com.renrorel.coterie.ui.me

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.emoji.widget.EmojiAppCompatTextView

import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.api.response.WithdrawResponse
import com.renrorel.coterie.extension.DateUtils
import com.renrorel.coterie.extension.stringOf as contextString
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.utils.formatMoney

class WithdrawSuccessActivity : AppBaseActivity() {

    companion object {
        fun start(activity: Activity, response: WithdrawResponse) {
            val intent = Intent(activity, WithdrawSuccessActivity::class.java)
            // onCreate reads this back with getSerializableExtra under the same key, so the
            // response has to travel as a Serializable.
            intent.putExtra("value", response)
            activity.startActivity(intent)
            activity.overridePendingTransition(
                R.anim.activity_anim_right_to_current,
                R.anim.activity_anim_current_to_left_half
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_withdraw_success)
        // Sets the title, toolbar back navigation and done button before the response is read.
        onReceivedError()

        // The cast fails if the activity is opened without a WithdrawResponse under "value", so it
        // must be opened through start().
        val response = intent?.getSerializableExtra("value") as WithdrawResponse

        findViewById<AppCompatTextView>(ViewIds.id.amount).text =
            String.format(
                contextString(this, R.string.recharge_item_real_money),
                formatMoney(response.amount)
            )
        findViewById<AppCompatTextView>(ViewIds.id.time).text =
            DateUtils.formatDate(response.paid_at.toLong() * 1000)
        findViewById<AppCompatTextView>(ViewIds.id.no).text = response.order_no
        findViewById<AppCompatTextView>(ViewIds.id.desc).text = response.order_no
        findViewById<AppCompatTextView>(ViewIds.id.arrive).text = response.arrival_time
        findViewById<AppCompatTextView>(ViewIds.id.desc).text = response.remark

        findViewById<AppCompatTextView>(ViewIds.id.done).setOnClickListener {
            finish()
        }
    }

    // 设置标题栏与完成按钮
    private fun onReceivedError() {
        findViewById<EmojiAppCompatTextView>(ViewIds.id.midTitle)
            .text = contextString(this, R.string.withdraw_succeed)

        findViewById<Toolbar>(ViewIds.id.toolbar).setNavigationIcon(R.drawable.svg_back)
        findViewById<Toolbar>(ViewIds.id.toolbar).setNavigationOnClickListener {
            finish()
        }

        findViewById<AppCompatTextView>(ViewIds.id.done).setOnClickListener {
            finish()
        }
    }

    override fun finish() {
        super.finish()
        // Set straight after super.finish so it applies to this close, mirroring the entry
        // animation that start() uses.
        overridePendingTransition(
            R.anim.activity_anim_left_half_to_current,
            R.anim.activity_anim_current_to_right
        )
    }
}
