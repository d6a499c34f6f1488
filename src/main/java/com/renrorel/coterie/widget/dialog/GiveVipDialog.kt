/*
 * Shows a bottom, full-width sheet with a numeric length field, a row of day, month and year radio
 * buttons and a confirm button. Confirm reads the number and the checked button's tag, hands a
 * GiveVipRequest to the listener and closes the sheet.
 */
package com.renrorel.coterie.widget.dialog

import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.appcompat.widget.AppCompatEditText
import com.renrorel.coterie.R
import com.renrorel.coterie.api.request.GiveVipRequest
import com.renrorel.coterie.extension.dpToPx

/**
 * Gives a membership: its length ([GiveVipRequest.value]) in days, months or years
 * ([GiveVipRequest.cell]). Submitting an empty or zero length does nothing.
 */
class GiveVipDialog : BaseFragmentDialog() {

    private var giveListener: ((GiveVipRequest) -> Unit)? = null

    init {
        setDialogWidth(ViewGroup.LayoutParams.MATCH_PARENT)
        setDialogGravity(Gravity.BOTTOM)
    }

    fun setOnGiveListener(listener: (GiveVipRequest) -> Unit) {
        giveListener = listener
    }

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val pad = dpToPx(context, 16f)
        val root = dialogColumn(context, pad, getString(R.string.give_vip))
        val length = AppCompatEditText(context).apply {
            setHint(R.string.give_vip_duration)
            inputType = InputType.TYPE_CLASS_NUMBER
        }
        root.addView(length)
        val units = RadioGroup(context).apply { orientation = RadioGroup.HORIZONTAL }
        UNITS.forEach { (cell, label) ->
            units.addView(RadioButton(context).apply {
                // A generated id lets the RadioGroup track which button is checked; the tag holds
                // the unit string that confirm reads back.
                id = View.generateViewId()
                tag = cell
                setText(label)
                if (cell == "month") isChecked = true
            })
        }
        root.addView(units)
        root.addView(dialogButton(context, pad, getString(R.string.confirm)) {
            // "12" gives 12; empty text or a number beyond Int range fails toIntOrNull and becomes
            // 0, which the next line rejects.
            val value = length.text?.toString()?.toIntOrNull() ?: 0
            if (value <= 0) return@dialogButton
            // With no checked button the id is -1 and the lookup finds nothing, so the unit falls
            // back to "month", the button checked at start.
            val cell = units.findViewById<View>(units.checkedRadioButtonId)?.tag as? String ?: "month"
            giveListener?.invoke(GiveVipRequest(value, cell))
            // The sheet closes after the listener runs, and also when no listener was set.
            dismissAllowingStateLoss()
        }.apply { gravity = Gravity.CENTER })
        return root
    }

    companion object {
        private val UNITS = listOf(
            "day" to R.string.give_vip_unit_day,
            "month" to R.string.give_vip_unit_month,
            "year" to R.string.give_vip_unit_year
        )

        fun newInstance() = GiveVipDialog()
    }
}
