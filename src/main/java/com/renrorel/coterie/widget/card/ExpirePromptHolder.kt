/*
 * Binds a styled expiry message into a list row, makes its links tappable and picks one of two
 * layouts by what the text contains. If the text contains the go_check string, the renew area
 * llGoRenewPay is hidden and the prompt gets even 14dp padding on all sides. Otherwise the renew
 * area is shown with a 3dp rounded background in color_F3AB36 and is passed to b(). In that case
 * the prompt's right padding drops to 9dp to sit beside it.
 */
package com.renrorel.coterie.widget.card

import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatTextView

import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.extension.dpToPx
import com.renrorel.coterie.extension.colorOf as getColorRes
import com.renrorel.coterie.extension.stringOf as getStringRes
import com.renrorel.coterie.extension.setRoundedBackground
import com.werb.library.c_2

class ExpirePromptHolder(containerView: View) :
        c_2<SpannableString>(containerView) {

    private val context = containerView.context

    override fun a(data: SpannableString, payloads: List<Any>) {
        a().findViewById<AppCompatTextView>(ViewIds.tvExpirePrompt).run {
            // LinkMovementMethod is needed for clickable spans in the SpannableString to respond
            // to taps.
            movementMethod = LinkMovementMethod.getInstance()
            text = data
        }

        a().findViewById<LinearLayout>(ViewIds.llGoRenewPay).run {
            // The visibility is the value of this if expression, and each branch sets the prompt
            // padding before yielding GONE or VISIBLE.
            visibility = if (data.contains(getStringRes(context, R.string.go_check))) {
                a().findViewById<AppCompatTextView>(ViewIds.tvExpirePrompt).setPadding(dpToPx(context, 14F), dpToPx(context, 14F), dpToPx(context, 14F), dpToPx(context, 14F))
                View.GONE
            } else {
                a().findViewById<AppCompatTextView>(ViewIds.tvExpirePrompt).setPadding(dpToPx(context, 14F), dpToPx(context, 14F), dpToPx(context, 9F), dpToPx(context, 14F))
                a().findViewById<LinearLayout>(ViewIds.llGoRenewPay).run {
                    setRoundedBackground(
                            radius = dpToPx(context, 3F).toFloat(),
                            color = getColorRes(context, R.color.color_F3AB36)
                    )
                    b(this@run)
                }
                View.VISIBLE
            }

        }
    }
}
