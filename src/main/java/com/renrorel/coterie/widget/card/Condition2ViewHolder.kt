/*
 * Binds a Condition2 into one title text view: an empty text shows the please_choice string in the
 * accent color, and any other text is shown as is in the assist color.
 */
package com.renrorel.coterie.widget.card

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.extension.colorOf as getColorRes
import com.renrorel.coterie.extension.stringOf as getStringRes
import com.werb.library.c_2
import com.werb.library.link.LayoutID

@LayoutID(R.layout.layout_condition2)
class Condition2ViewHolder(containerView: View) : c_2<Condition2>(containerView) {
    override fun a(data: Condition2, payloads: List<Any>) {
        if (data.text.isEmpty()) {
            containerView.findViewById<AppCompatTextView>(ViewIds.title).text = getStringRes(R.string.please_choice)
            containerView.findViewById<AppCompatTextView>(ViewIds.title).setTextColor(getColorRes(R.color.colorAccent))
        } else {
            containerView.findViewById<AppCompatTextView>(ViewIds.title).text = data.text
            containerView.findViewById<AppCompatTextView>(ViewIds.title).setTextColor(getColorRes(R.color.colorAssistText))
        }
        // A disabled condition is dimmed to 40% opacity and its container is disabled too, so both
        // the look and the enabled state follow data.enabled.
        if (data.enabled) {
            containerView.findViewById<AppCompatTextView>(ViewIds.title).alpha = 1f
        } else {
            containerView.findViewById<AppCompatTextView>(ViewIds.title).alpha = 0.4f
        }
        containerView.isEnabled = data.enabled
        b(containerView)
    }
}
