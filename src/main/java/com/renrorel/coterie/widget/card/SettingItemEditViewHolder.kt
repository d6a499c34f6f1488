/*
 * Binds an editable money amount row. Enabled items get an editable field in one color with the
 * generic hint. Disabled items get a locked field in another color, whose hint is the formatted
 * content when present. The text is then set to the formatted content or cleared, and one
 * MoneyTextWatcher per holder posts an UpdateAmountEvent carrying the parsed text of whichever
 * item is shown.
 */
package com.renrorel.coterie.widget.card

import android.content.Context
import android.view.View
import androidx.appcompat.widget.AppCompatEditText
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.extension.colorOf as compatColor
import com.renrorel.coterie.extension.stringOf as resString
import com.renrorel.coterie.model.SettingItemEdit
import com.renrorel.coterie.ui.home.coterie.setting.UpdateAmountEvent
import com.renrorel.coterie.utils.formatMoney
import com.renrorel.coterie.utils.parseMoney
import com.renrorel.coterie.widget.MoneyTextWatcher
import com.werb.library.c_2
import org.greenrobot.eventbus.EventBus

class SettingItemEditViewHolder(containerView: View) : c_2<SettingItemEdit>(containerView) {

    private var watcher: MoneyTextWatcher? = null

    private val context: Context = containerView.context

    override fun a(data: SettingItemEdit, payloads: List<Any>) {
        if (data.isEnable) {
            itemView.findViewById<AppCompatEditText>(ViewIds.inputCost).setEnabled(true)
            itemView.findViewById<AppCompatEditText>(ViewIds.inputCost).setTextColor(context.compatColor(R
                .color.color_858585))
            itemView.findViewById<AppCompatEditText>(ViewIds.inputCost).setHint(context.resString(R
                .string.join_space_money_ts_hint))
            itemView.findViewById<AppCompatEditText>(ViewIds.inputCost).requestLayout()
            // Places the cursor at the end of the current text. This runs before the new text is
            // set, so it is repeated after setText below.
            itemView.findViewById<AppCompatEditText>(ViewIds.inputCost).setSelection(itemView
                .findViewById<AppCompatEditText>(ViewIds
                .inputCost).text.toString().length)
        } else {
            itemView.findViewById<AppCompatEditText>(ViewIds.inputCost).setEnabled(false)
            itemView.findViewById<AppCompatEditText>(ViewIds.inputCost).setTextColor(context.compatColor(R
                .color.color_99858585))
            // Empty or null content falls back to the generic hint.
            itemView.findViewById<AppCompatEditText>(ViewIds.inputCost).setHint(
                if (data.content == null || data.content?.isEmpty()!!)
                    context.resString(
                R.string.join_space_money_ts_hint) else
                data.content!!.formatMoney() )
            itemView.findViewById<AppCompatEditText>(ViewIds.inputCost).requestLayout()
        }

        // Null or empty content clears the field, so no text is left from a recycled item.
        if (!(data.content.isNullOrEmpty())) {
            itemView.findViewById<AppCompatEditText>(ViewIds.inputCost).setText(data.content!!
                .formatMoney())
            // Moves the cursor to the end of the newly set formatted text.
            itemView.findViewById<AppCompatEditText>(ViewIds.inputCost).setSelection(itemView
                .findViewById<AppCompatEditText>(ViewIds
                    .inputCost).text.toString().length)
        } else {
            itemView.findViewById<AppCompatEditText>(ViewIds.inputCost).setText("")
        }

        // The watcher is created and attached only once per holder, so later calls never add a
        // second one. Its callback reads the field's text when it fires, not data captured at
        // creation.
        if (watcher == null) {
            val editText = itemView.findViewById<AppCompatEditText>(ViewIds.inputCost)
            watcher = MoneyTextWatcher(editText, {
                // Parses the field's current text with parseMoney and posts the result in an
                // UpdateAmountEvent.
                EventBus.getDefault().post(UpdateAmountEvent(itemView.findViewById<AppCompatEditText>(ViewIds
                    .inputCost).text.toString().parseMoney()))
                return@MoneyTextWatcher
            })
            itemView.findViewById<AppCompatEditText>(ViewIds.inputCost).addTextChangedListener(watcher)
        }
    }
}
