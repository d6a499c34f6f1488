/*
 * Binds a fixed RechargeItem to a card that shows its token and real-money amount, an optional
 * offer badge, and a checked or unchecked look. Each branch sets the background and both text
 * colors, so every bind overwrites the values left from an earlier one.
 */
package com.renrorel.coterie.widget.card

import com.renrorel.coterie.extension.screenWidth
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.api.request.RechargeItem
import com.renrorel.coterie.extension.colorOf as getColorRes
import com.renrorel.coterie.extension.stringOf as getStringRes
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.utils.formatMoney
import com.werb.library.c_2
import com.werb.library.link.LayoutID

@LayoutID(R.layout.layout_recharge_item)
class RechargeItemHolder(containerView: View) : c_2<RechargeItem>(containerView) {

    override fun a(data: RechargeItem, payloads: List<Any>) {

        b(a())

        val contentLayoutParams =
            a().findViewById<RelativeLayout>(R.id.content).layoutParams
        // The sizing matches the custom card, (screenWidth - 52) / 3 with integer division, so
        // both card types come out equally wide.
        contentLayoutParams.width = (screenWidth(MyApp.instance) - 40 - 12) / 3

        a().findViewById<RelativeLayout>(R.id.content).layoutParams =
            contentLayoutParams

        // Unlike the custom card, a token of 0.0 is still formatted and shown here.
        a().findViewById<AppCompatTextView>(R.id.virtualMoney).text = data.token.toString().formatMoney()
        a().findViewById<AppCompatTextView>(R.id.realMoney).text =
                R.string.recharge_item_real_money.getStringRes()
                    .format(data.amount.toString().formatMoney())
        // Blank or null offer_content uses INVISIBLE, so the badge keeps its space.
        if (data.offer_content.isNullOrBlank()) {
            a().findViewById<AppCompatTextView>(R.id.recharge_present).visibility = View.INVISIBLE
        } else {
            a().findViewById<AppCompatTextView>(R.id.recharge_present).visibility = View.VISIBLE
            a().findViewById<AppCompatTextView>(R.id.recharge_present).text = data.offer_content
        }

        // A checked card gets recharge_item_bg_check with color_FFFFFF and color_FFFFFF_80 text.
        // An unchecked card gets recharge_item_bg_gary with colorContentText and colorAssistText.
        if (data.check) {
            a().findViewById<RelativeLayout>(R.id.content)
                .setBackgroundResource(R.drawable.recharge_item_bg_check)

            a().findViewById<AppCompatTextView>(R.id.virtualMoney)
                .setTextColor(R.color.color_FFFFFF.getColorRes())
            a().findViewById<AppCompatTextView>(R.id.realMoney)
                .setTextColor(R.color.color_FFFFFF_80.getColorRes())
        } else {
            a().findViewById<AppCompatTextView>(R.id.virtualMoney).setTextColor(R.color.colorContentText.getColorRes())
            a().findViewById<AppCompatTextView>(R.id.realMoney)
                .setTextColor(R.color.colorAssistText.getColorRes())
            a().findViewById<RelativeLayout>(R.id.content)
                .setBackgroundResource(R.drawable.recharge_item_bg_gary)

        }
    }
}
